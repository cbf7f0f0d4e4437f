/*
 * Round-trips GIOP message headers of versions 1.0 to 1.2: each test writes a message through a
 * Message subclass onto an EncoderOutputStream built without an ORB, patches its size with finish,
 * and compares the octets with a layout built by CdrBuilder or parses them back. Parsing follows a
 * connection: Message.createMessage reads the fixed 12-octet header and picks the subclass by
 * type, then read consumes the rest of that message's header from a stream placed after it,
 * leaving the body next. Refused headers, addressing kinds and the fragment flag are checked the
 * same way.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

class GIOPMessagesTest {

    static final byte[] KEY = { 'k', 'e', 'y', 1 };

    /**
     * One IIOP profile carrying KEY; each addressing kind must yield these key octets when read
     * back.
     */
    static final IOR TARGET = new IOR(null, "IDL:T:1.0", new Profile(null, "host1", 2809, new ObjectKey(KEY)));

    static EncoderOutputStream out(int minor) {
        return new EncoderOutputStream((com.ibm.rmi.ORB) null, (byte) 1, (byte) minor);
    }

    /**
     * Must run after the whole body is written: setSize takes the end offset and stores it less
     * the 12 header octets.
     */
    static byte[] finish(Message m, EncoderOutputStream out) {
        m.setSize(out.get_offset());
        return out.toByteArray();
    }

    /** Frames the octets as the connection does, then reads the message's own header. */
    static Message parse(byte[] b) throws Exception {
        Message m = Message.createMessage(b, 0);
        m.read(stream(b, m));
        return m;
    }

    static EncoderInputStream stream(byte[] b, Message m) {
        // Byte order and version come from the parsed header; the stream wraps the whole array and
        // skips the header, so alignment counts from the message's first octet, as on the writing
        // side.
        EncoderInputStream in = new EncoderInputStream(null, b, b.length, m.isLittleEndian());
        in.setGIOPVersion(m.getGIOPMajor(), m.getGIOPMinor());
        in.skip(12);
        return in;
    }

    @Test
    void requestWritesTheGIOPLayoutOfEachVersionAndReadsItBack() throws Exception {
        byte[] ctx = { 0, 7 };
        // The same request in each version: service contexts come first up to 1.1 and last in 1.2.
        for (int minor = 0; minor <= 2; minor++) {
            RequestMessage rq = new RequestMessage(new ServiceContext[] { new ServiceContext(17, ctx) }, 7, true,
                    TARGET, "op", (byte) 1, (byte) minor, (short) Message.KeyAddr);
            EncoderOutputStream out = out(minor);
            rq.write(out);
            out.write_long(0x11223344);
            byte[] b = finish(rq, out);

            CdrBuilder x = new CdrBuilder(false).header(minor, 0, 0);
            if (minor < 2) {
                // Up to 1.1: contexts, request id, response_expected octet, in 1.1 three reserved
                // octets, then object key, operation and an empty principal.
                x.ulong(1).ulong(17).octets(ctx).ulong(7).octet(1);
                if (minor == 1)
                    x.octet(0, 0, 0);
                x.octets(KEY).string("op").ulong(0);
            } else {
                // 1.2: request id, response flags 3 with three reserved octets, target
                // discriminator 0 for a key, key, operation, contexts, then padding so the body
                // starts on an 8-octet boundary.
                x.ulong(7).octet(3, 0, 0, 0).ushort(0).octets(KEY).string("op").ulong(1).ulong(17).octets(ctx).align(8);
            }
            assertArrayEquals(x.ulong(0x11223344).bytes(), b, "GIOP 1." + minor);

            RequestMessage in = (RequestMessage) Message.createMessage(b, 0);
            EncoderInputStream s = stream(b, in);
            in.read(s);
            assertEquals(7, in.getRequestId());
            assertTrue(in.isResponseExpected());
            assertEquals("op", in.getOperation());
            assertArrayEquals(KEY, in.getObjectKeyObject().getBytes());
            assertArrayEquals(ctx, in.getServiceContexts().get()[0].getContextData());
            // read must leave the stream exactly at the body, past any 1.2 padding.
            assertEquals(0x11223344, s.read_long());
        }
    }

    @Test
    void requestTargetAddressOfEachKind() throws Exception {
        // Key, profile and reference addressing, 0 to 2, must each be read back to the same key.
        for (short kind = 0; kind <= 2; kind++) {
            RequestMessage rq = new RequestMessage(null, 1, false, TARGET, "op", (byte) 1, (byte) 2, kind);
            EncoderOutputStream out = out(2);
            rq.write(out);
            RequestMessage in = (RequestMessage) parse(finish(rq, out));
            assertFalse(in.needsReAddressing());
            assertFalse(in.isResponseExpected());
            assertArrayEquals(KEY, in.getObjectKeyObject().getBytes());
        }
        // a little-endian peer's request, SyncScope WITH_SERVER
        RequestMessage le = (RequestMessage) parse(new CdrBuilder(true).header(2, 0, 0).ulong(42).octet(1, 0, 0, 0)
                .ushort(0).octets(KEY).string("ping").ulong(0).bytes());
        assertEquals(42, le.getRequestId());
        assertEquals("ping", le.getOperation());
        assertTrue(le.isResponseExpected());
        assertArrayEquals(KEY, le.getObjectKeyObject().getBytes());
        // a profile that is not IIOP, and a profile index out of range, name no usable key
        byte[] p = new CdrBuilder(true).header(2, 0, 0).ulong(1).octet(3, 0, 0, 0).ushort(1).ulong(9).octets(KEY)
                .string("op").ulong(0).bytes();
        // Profile addressing whose profile tag is 9 rather than IIOP's 0 gives no key, so the
        // request must ask for re-addressing.
        assertTrue(((RequestMessage) parse(p)).needsReAddressing());
        // A LocateRequest (type 3) by reference (2) that selects profile index 1 of an IOR holding
        // only one profile.
        CdrBuilder r = new CdrBuilder(false).header(2, 0, 3).ulong(1).ushort(2).ulong(1);
        r.string("IDL:T:1.0").ulong(1).ulong(0).octets(((Profile) TARGET.getProfile()).getProfileData());
        assertTrue(((LocateRequestMessage) parse(r.bytes())).needsReAddressing());
        // Discriminator 3 names no addressing kind and is refused as MARSHAL.
        byte[] bad = new CdrBuilder(false).header(2, 0, 3).ulong(1).ushort(3).bytes();
        assertThrows(MARSHAL.class, () -> parse(bad));
    }

    @Test
    void replyReadsTheHeadOfItsBodyByStatus() throws Exception {
        ServiceContext[] one = { new ServiceContext(5, new byte[] { 9 }) };
        ReplyMessage rp = new ReplyMessage(one, 9, ReplyMessage.SYSTEM_EXCEPTION, (byte) 1, (byte) 2);
        EncoderOutputStream out = out(2);
        rp.write(out);
        Utility.writeSystemException(new BAD_OPERATION("x", 5, CompletionStatus.COMPLETED_MAYBE), out);
        byte[] b = finish(rp, out);
        // 33 header octets, padding, then the exception's repository id from offset 40
        assertEquals("IDL:omg.org/CORBA/BAD_OPERATION:1.0".length() + 1, java.nio.ByteBuffer.wrap(b, 40, 4).getInt());
        // Parsing a SYSTEM_EXCEPTION reply also reads the repository id, minor code and completion
        // status that open its body.
        ReplyMessage in = (ReplyMessage) parse(b);
        assertEquals(9, in.getRequestId());
        assertEquals(5, in.getServiceContexts().get()[0].getId());
        assertTrue(in.getSystemException() instanceof BAD_OPERATION);
        assertEquals(5, in.getSystemException().minor);
        assertEquals(CompletionStatus.COMPLETED_MAYBE, in.getSystemException().completed);

        // LOCATION_FORWARD in GIOP 1.1: the forwarding IOR heads the body and is read into getIOR.
        rp = new ReplyMessage(null, 3, ReplyMessage.LOCATION_FORWARD, (byte) 1, (byte) 1);
        rp.write(out = out(1));
        TARGET.write(out);
        assertTrue(TARGET.isEquivalent(((ReplyMessage) parse(finish(rp, out))).getIOR()));

        rp = new ReplyMessage(null, 4, ReplyMessage.NEEDS_ADDRESSING_MODE, (byte) 1, (byte) 2);
        rp.write(out = out(2));
        // NEEDS_ADDRESSING_MODE carries a short naming the disposition to use.
        out.write_short((short) 2);
        assertEquals(2, ((ReplyMessage) parse(finish(rp, out))).getAddressingDisposition());

        // USER_EXCEPTION in GIOP 1.0: the leading exception id string is read with the header.
        rp = new ReplyMessage(null, 6, ReplyMessage.USER_EXCEPTION, (byte) 1, (byte) 0);
        rp.write(out = out(0));
        out.write_string("IDL:Ex:1.0");
        assertEquals("IDL:Ex:1.0", ((ReplyMessage) parse(finish(rp, out))).getExceptionId());

        // With no contexts and no body the 1.2 reply is the 12 header octets, request id, status
        // and a context count of zero: 24 octets.
        rp = new ReplyMessage(null, 8, ReplyMessage.NO_EXCEPTION, (byte) 1, (byte) 2);
        rp.write(out = out(2));
        assertEquals(24, finish(rp, out).length, "no padding without a body");
    }

    @Test
    void locateCancelAndMessageError() throws Exception {
        for (int minor = 0; minor <= 2; minor++) {
            // Reference addressing is asked for in every version, and each must read back KEY.
            LocateRequestMessage lr = new LocateRequestMessage(5, TARGET, null, (byte) 1, (byte) minor,
                    (short) Message.ReferenceAddr);
            EncoderOutputStream out = out(minor);
            lr.write(out);
            LocateRequestMessage in = (LocateRequestMessage) parse(finish(lr, out));
            assertEquals(5, in.getRequestId());
            assertArrayEquals(KEY, in.getObjectKeyObject().getBytes());
        }
        LocateReplyMessage ly = new LocateReplyMessage(5, LocateReplyMessage.LOC_SYSTEM_EXCEPTION, (byte) 1, (byte) 2);
        EncoderOutputStream out = out(2);
        ly.write(out);
        Utility.writeSystemException(new INTERNAL(3, CompletionStatus.COMPLETED_NO), out);
        LocateReplyMessage lin = (LocateReplyMessage) parse(finish(ly, out));
        // LOC_SYSTEM_EXCEPTION is status 4 on the wire; its exception is read with the header.
        assertEquals(4, lin.getLocateReplyStatus());
        assertTrue(lin.getSystemException() instanceof INTERNAL);

        ly = new LocateReplyMessage(6, LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE, (byte) 1, (byte) 2);
        ly.write(out = out(2));
        out.write_short((short) 1);
        assertEquals(1, ((LocateReplyMessage) parse(finish(ly, out))).getAddressingDisposition());

        CancelRequestMessage c = new CancelRequestMessage(8, (byte) 1, (byte) 1);
        c.write(out = out(1));
        // A CancelRequest holds only a request id after the header.
        assertEquals(8, parse(finish(c, out)).getRequestId());

        MessageErrorMessage e = new MessageErrorMessage((byte) 1, (byte) 2);
        e.write(out = out(2));
        // MessageError is a bare header: type 6, size 0.
        assertArrayEquals(new CdrBuilder(false).header(2, 0, 6).bytes(), finish(e, out));
    }

    @Test
    void headerOfEachTypeVersionAndByteOrder() throws Exception {
        // Types 5 to 7 have no subclass of their own, so createMessage returns a plain Message for
        // them.
        Class<?>[] kinds = { RequestMessage.class, ReplyMessage.class, CancelRequestMessage.class,
                LocateRequestMessage.class, LocateReplyMessage.class, Message.class, Message.class, Message.class };
        for (int minor = 0; minor <= 2; minor++) {
            for (int type = 0; type < 8; type++) {
                for (boolean le : new boolean[] { false, true }) {
                    // Flags 2 is the fragment bit, with the byte-order bit added by the builder;
                    // the four body octets make the size field 4.
                    byte[] b = new CdrBuilder(le).header(minor, 2, type).octet(0, 0, 0, 0).bytes();
                    Message m = Message.createMessage(b, 0);
                    assertSame(kinds[type], m.getClass());
                    assertEquals(type, m.getType());
                    assertEquals(minor, m.getGIOPMinor());
                    assertEquals(minor < 2, m.preGIOP12());
                    assertEquals(le, m.isLittleEndian());
                    assertTrue(m.isFragmentToFollow());
                    // getSize counts the header too: 12 + 4 = 16.
                    assertEquals(16, m.getSize());
                }
            }
        }
    }

    @Test
    void badHeadersAreRefused() throws Exception {
        byte[] ok = new CdrBuilder(false).header(2, 0, 0).bytes();
        byte[] magic = ok.clone();
        magic[0] = 'X';
        assertThrows(GIOPVersionException.class, () -> Message.createMessage(magic, 0));
        byte[] v13 = ok.clone();
        v13[5] = 3;
        // A minor above 2 is refused, with the version as the message.
        assertEquals("1.3", assertThrows(GIOPVersionException.class, () -> Message.createMessage(v13, 0)).getMessage());
        v13[5] = (byte) 0xff; // a minor above 127 is no lower version
        // As a signed byte 0xff is -1, which must not pass as a version below 1.2.
        assertThrows(GIOPVersionException.class, () -> Message.createMessage(v13, 0));
        byte[] v2 = ok.clone();
        v2[4] = 2;
        assertThrows(GIOPVersionException.class, () -> Message.createMessage(v2, 0));
        byte[] type = ok.clone();
        type[7] = 8;
        // Type 8 is past the last GIOP type and fails as INTERNAL, not as a version error.
        assertThrows(INTERNAL.class, () -> Message.createMessage(type, 0));
        // Eleven octets cannot hold the 12-octet header.
        assertThrows(GIOPVersionException.class, () -> Message.createMessage(new byte[11], 0));
        // a context claiming 2 GB in a short reply fails as MARSHAL, not by allocating it
        byte[] huge = new CdrBuilder(false).header(2, 0, 1).ulong(1).ulong(0).ulong(1).ulong(5).ulong(0x7ffffff0).bytes();
        // The reply claims one context, id 5, whose data length 0x7ffffff0 far exceeds the octets
        // left.
        assertThrows(MARSHAL.class, () -> parse(huge));
    }

    @Test
    void fragmentFlagAndSizeArePatchedAfterTheHeaderIsWritten() throws Exception {
        Message f = new Message((byte) 1, (byte) 2);
        f.setType(7);
        f.setRequestId(3);
        EncoderOutputStream out = out(2);
        f.write(out);
        // Message.write put out only the 12-octet header, so this long is the whole body, as the
        // expected octets show.
        out.write_long(3);
        // Set after the header is written; the flag octet is patched in the written octets, as the
        // size is by finish.
        f.setFragmentToFollow(true);
        byte[] b = finish(f, out);
        assertArrayEquals(new CdrBuilder(false).header(2, 2, 7).ulong(3).bytes(), b);
        Message m = Message.createMessage(b, 0);
        assertTrue(m.isFragmentToFollow());
        assertEquals(16, m.getSize());
        // The body long reads back right after the header.
        assertEquals(3, stream(b, m).read_long());
    }
}
