/*
 * Tests the IOR class: stringifying and parsing, writing and reading through a CDR stream, and
 * parsing a hand-built little-endian IIOP 1.0 reference. It also covers equivalence, rejected
 * strings, and code set negotiation and validation. The ior helper gives every reference one GIOP
 * 1.2 profile with three components: code sets (tag 1), a codebase (tag 25) and the partner
 * version.
 */
package com.ibm.rmi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CdrBuilder;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.TcsToCharConverter;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.IOP.TaggedComponent;

class IORTest {

    static final int LATIN1 = TcsToCharConverter.ISO_8859_1, UTF8 = TcsToCharConverter.UTF_8,
            UTF16 = TcsToCharConverter.UTF_16, UCS2 = 0x00010100, EBCDIC = 0x10020025;

    /**
     * Runs the body on a fresh encapsulation stream and returns its bytes, which serve as the data
     * of a tagged component or of a code set context.
     */
    static byte[] encapsulation(java.util.function.Consumer<com.ibm.CORBA.iiop.CDROutputStream> body) {
        com.ibm.CORBA.iiop.CDROutputStream out = IOR.newEncapsulation(null);
        body.accept(out);
        return out.toByteArray();
    }

    static IOR ior(String host, int port, byte[] key) {
        TaggedComponent[] comps = {
            new TaggedComponent(1, encapsulation(new CodeSetComponentInfo(LATIN1, new int[] { UTF8 }, UTF16, null)::write)),
            new TaggedComponent(25, encapsulation(o -> o.write_string("http://h/cb"))),
            new TaggedComponent(Profile.TAG_PARTNER_VERSION, encapsulation(o -> {
                // The short 4 is what getPartnerExtended reports for the parsed reference.
                o.write_short((short) 4);
                o.write_long(0x17270001);
            })) };
        return new IOR(null, "IDL:Some/Thing:1.0",
                new Profile(null, (byte) 1, (byte) 2, host, port, new ObjectKey(key), comps));
    }

    @Test
    void stringifiedIORParsesBackWithItsProfileAndComponents() {
        IOR a = ior("server.example", 40001, new byte[] { 1, 2, 3 });
        String s = a.stringify();
        // The stringified data starts with its byte-order octet, 0 for big endian.
        assertTrue(s.startsWith("IOR:00"));
        // The prefix and the hex digits are both accepted in any case.
        IOR b = new IOR(null, s.toUpperCase().replace("IOR:", "ior:"));
        assertEquals("IDL:Some/Thing:1.0", b.getTypeId());
        Profile p = (Profile) b.getProfile();
        assertEquals("server.example", p.getHost());
        assertEquals(40001, p.getPort());
        assertEquals(2, p.getGIOPMinor());
        assertArrayEquals(new byte[] { 1, 2, 3 }, p.getObjectKeyObject().getBytes());
        assertEquals("http://h/cb", b.getCodebase());
        assertEquals(4, b.getPartnerExtended());
        // The code set component that was parsed back negotiates, with a default client, to a
        // context that the default accepts.
        assertTrue(new CodeSetComponentInfo().validate((CodeSetComponentInfo.CodeSetContext)
                new CodeSetComponentInfo().negotiate(b.getCodeSetComponentInfo())));
        assertEquals(s, new IOR(null, s).stringify());
        assertTrue(a.isEquivalent(b) && b.isEquivalent(a));
        assertFalse(a.isBootstrap());

        // through a CDR stream, as read_Object and the locate reply read it
        EncoderOutputStream out = new EncoderOutputStream((org.omg.CORBA.ORB) null);
        // The same reference also survives a write to a CDR stream and a read into an empty IOR.
        a.write(out);
        byte[] bytes = out.toByteArray();
        IOR c = new IOR(null);
        c.read(new EncoderInputStream((org.omg.CORBA.ORB) null, bytes, bytes.length));
        assertEquals(s, c.stringify());
    }

    @Test
    void peerIORLittleEndianIIOP10() {
        byte[] key = "INIT".getBytes();
        // The profile body is little endian (octet 1), IIOP 1.0, then host, port 900 and key.
        byte[] body = new CdrBuilder(true).octet(1, 1, 0).string("10.0.0.1").ushort(900).octets(key).bytes();
        // The reference holds two profiles: tag 99 with one byte of data, then tag 0, the IIOP
        // profile.
        byte[] ior = new CdrBuilder(true).octet(1).string("IDL:X:1.0").ulong(2).ulong(99).octets(new byte[] { 5 })
                .ulong(0).octets(body).bytes();
        IOR r = new IOR(null, "IOR:" + com.ibm.rmi.util.Utility.bytesToHexString(ior));
        assertEquals("10.0.0.1", r.getProfile().getHost());
        assertEquals(900, r.getProfile().getPort());
        assertEquals(0, r.getProfile().getGIOPMinor());
        assertTrue(r.isBootstrap());
        // An IIOP 1.0 profile has no components, so there is no code set info, no codebase and a
        // partner extended value of 0.
        assertNull(r.getCodeSetComponentInfo());
        assertNull(r.getCodebase());
        assertEquals(0, r.getPartnerExtended());
        // The unknown tag 99 profile is kept beside the IIOP one.
        assertEquals(2, r.getTaggedProfiles().length);
        // The type ids differ, yet the references are equivalent, so equivalence goes by host,
        // port and key.
        assertTrue(r.isEquivalent(new IOR(null, "IDL:Y:1.0", new Profile(null, "10.0.0.1", 900, new ObjectKey(key)))));
    }

    @Test
    void equivalenceAndBadStrings() {
        IOR a = ior("h", 1, new byte[] { 1 });
        assertFalse(a.isEquivalent(null));
        assertFalse(a.isEquivalent(ior("h", 2, new byte[] { 1 })));
        assertFalse(a.isEquivalent(ior("h", 1, new byte[] { 2 })));
        // Hosts that differ only in case still count as equivalent.
        assertTrue(a.isEquivalent(ior("H", 1, new byte[] { 1 })));
        IOR nil = new IOR(null);
        // Eight zero bytes read as a nil reference.
        nil.read(new EncoderInputStream((org.omg.CORBA.ORB) null, new byte[8], 8));
        assertTrue(nil.isNil());
        // Rejected inputs: null, a corbaloc string, empty hex, odd-length hex, non-hex digits, and
        // data that declares a 9-byte type id and then ends.
        for (String bad : new String[] { null, "corbaloc::h/x", "IOR:", "IOR:0", "IOR:zz00", "IOR:0000000000000009" })
            assertThrows(BAD_PARAM.class, () -> new IOR(null, bad), bad);
    }

    @Test
    void codeSetNegotiationFollowsCORBARules() {
        CodeSetComponentInfo client = new CodeSetComponentInfo();
        int[][] cases = { // server char native, then conversion sets
            { LATIN1 }, // same native
            { EBCDIC, LATIN1 }, // server converts the client's native
            { UTF8 }, // client converts the server's native
            { EBCDIC, UCS2 }, // nothing in common: fallback
        };
        // The char code set negotiated for each case, in order: same native, server conversion,
        // client conversion, fallback to UTF-8.
        int[] expected = { LATIN1, LATIN1, UTF8, UTF8 };
        for (int i = 0; i < cases.length; i++) {
            // Everything after the server's native char set is its conversion list, which may be
            // empty.
            int[] conv = java.util.Arrays.copyOfRange(cases[i], 1, cases[i].length);
            CodeSetComponentInfo server = new CodeSetComponentInfo(cases[i][0], conv, UCS2, new int[] { UTF16 });
            com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext ctx = client.negotiate(server);
            assertEquals(expected[i], ctx.getCharCodeSet(), "case " + i);
            // The server's wchar conversion set offers UTF-16, so every case negotiates UTF-16 for
            // wchar.
            assertEquals(UTF16, ctx.getWCharCodeSet());
        }
        CodeSetComponentInfo s2 = new CodeSetComponentInfo(EBCDIC, new int[] { UCS2, 0x05010001 }, UCS2, null);
        assertEquals(UTF8, client.negotiate(s2).getCharCodeSet()); // common conversion set
        // This server offers no wchar conversions, so wchar falls back to UTF-16.
        assertEquals(UTF16, client.negotiate(s2).getWCharCodeSet()); // fallback

        assertTrue(client.validate(new CodeSetComponentInfo.CodeSetContext(UTF8, UTF16)));
        // A wchar code set of 0 is accepted alongside LATIN1.
        assertTrue(client.validate(new CodeSetComponentInfo.CodeSetContext(LATIN1, 0)));
        assertFalse(client.validate(new CodeSetComponentInfo.CodeSetContext(EBCDIC, UTF16)));
        assertFalse(client.validate(new CodeSetComponentInfo.CodeSetContext(LATIN1, UCS2)));

        // The negotiated context round-trips through an encapsulation unchanged.
        byte[] b = encapsulation(new CodeSetComponentInfo.CodeSetContext(UTF8, UTF16)::write);
        EncoderInputStream in = IOR.openEncapsulation(null, b);
        CodeSetComponentInfo.CodeSetContext back = new CodeSetComponentInfo.CodeSetContext();
        back.read(in);
        assertEquals(UTF8, back.getCharCodeSet());
        assertEquals(UTF16, back.getWCharCodeSet());
    }
}
