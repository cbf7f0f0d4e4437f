/*
 * The CDR reader behind EncoderInputStream, on octets built by hand: alignment, byte order, code
 * sets, wide characters per GIOP version, TypeCode indirection and recursion, Anys, values
 * (indirection, truncation, chunks, end tags) and a round trip with the writer.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;

class CDRInputStreamTest {

    /**
     * The singleton class has to be set before ORB.init, so it happens in the static block that
     * runs before any test.
     */
    static final org.omg.CORBA.ORB ORB;
    static {
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        ORB = org.omg.CORBA.ORB.init();
    }

    /**
     * The GIOP minor version matters mainly for wide characters, where 1.0, 1.1 and 1.2 differ.
     */
    static EncoderInputStream in(CdrBuilder b, boolean little, int minor) {
        byte[] bytes = b.bytes();
        EncoderInputStream in = new EncoderInputStream(ORB, bytes, bytes.length, little);
        in.setGIOPVersion((byte) 1, (byte) minor);
        return in;
    }

    @Test
    void primitivesInBothByteOrders() {
        for (boolean le : new boolean[] {false, true}) {
            // The padding puts the short at 2, the long at 4, the longlong at 8, the boolean at
            // 16, the float at 20, the string at 24 and the last ushort at 32, for 34 bytes. For
            // little-endian, the low word 0x55667788 of the longlong comes first.
            CdrBuilder b = new CdrBuilder(le).octet(1).ushort(0xfffe).ulong(0x01020304)
                .align(8).ulong(le ? 0x55667788 : 0x11223344).ulong(le ? 0x11223344 : 0x55667788)
                .octet(1).ulong(Float.floatToIntBits(1.5f)).string("hi").ushort(65535);
            EncoderInputStream in = in(b, le, 2);
            assertEquals(1, in.read_octet());
            // 0xfffe read as a signed short is -2.
            assertEquals(-2, in.read_short());
            assertEquals(0x01020304, in.read_long());
            assertEquals(0x1122334455667788L, in.read_longlong());
            assertEquals(true, in.read_boolean());
            assertEquals(1.5f, in.read_float());
            assertEquals("hi", in.read_string());
            assertEquals(65535, in.read_ushort() & 0xffff);
            // The offset equal to the byte count shows the reads used every pad and byte exactly
            // once.
            assertEquals(b.bytes().length, in.get_offset());
            assertThrows(MARSHAL.class, in::read_octet);
        }
    }

    @Test
    void runningOutOfBytesAsksTheFacadeForTheNextFragment() {
        // The first buffer holds 6 bytes; after the long and the short, the next long aligns to 8,
        // past the end, so the override builds a 12-byte buffer with rest placed at offset 8.
        byte[] first = new CdrBuilder(false).ulong(1).octet(0, 0).bytes();
        byte[] rest = new CdrBuilder(false).ulong(0x7fffffff).bytes();
        EncoderInputStream in = new EncoderInputStream(ORB, first, first.length) {
            public void getNextBuffer() {
                byte[] all = java.util.Arrays.copyOf(getByteBuffer(), 12);
                System.arraycopy(rest, 0, all, 8, 4);
                setByteBuffer(all);
                setSize(12);
            }
        };
        assertEquals(1, in.read_long());
        assertEquals(0, in.read_short());
        assertEquals(0x7fffffff, in.read_long());
        // Limited to 4 bytes and without the override, the short after the long cannot be read and
        // MARSHAL is raised.
        EncoderInputStream plain = new EncoderInputStream(ORB, first, 4);
        plain.read_long();
        assertThrows(MARSHAL.class, plain::read_short);
    }

    @Test
    void encapsulationSetsByteOrderAndAlignmentOrigin() {
        // a union TypeCode at 4: its little-endian encapsulation starts at 12, so its longlong
        // label is 8-aligned from 12 (outer 44), not from the stream start
        CdrBuilder b = new CdrBuilder(false).octet(9).ulong(TCKind._tk_union).ulong(52)
            .octet(1, 0, 0, 0).octet(1, 0, 0, 0, 0, 0, 0, 0).octet(1, 0, 0, 0, 0, 0, 0, 0)
            .octet(TCKind._tk_longlong, 0, 0, 0).octet(0xff, 0xff, 0xff, 0xff).octet(1, 0, 0, 0)
            .octet(7, 0, 0, 0, 0, 0, 0, 0).octet(2, 0, 0, 0, 'm', 0, 0, 0)
            .octet(TCKind._tk_long, 0, 0, 0).ulong(0x0a0b0c0d);
        EncoderInputStream in = in(b, false, 2);
        // Skipping one octet puts the TypeCode at offset 4, which is not 8-aligned, so the choice
        // of alignment origin changes where the label is read from.
        in.read_octet();
        TypeCode tc = in.read_TypeCode();
        assertEquals(TCKind.tk_union, tc.kind());
        // The long right after the TypeCode is read correctly only if the reader resumes at the
        // end of the encapsulation, in the outer big-endian order.
        assertEquals(0x0a0b0c0d, in.read_long());
        assertEquals(7L, assertDoesNotThrow(() -> tc.member_label(0).extract_longlong()));
    }

    @Test
    void charsAndStringsInTheCodeSetsInUse() {
        CdrBuilder b = new CdrBuilder(false).octet(0xe9).string("caf\u00e9");
        EncoderInputStream in = in(b, false, 2);
        // With the default code sets, the single byte 0xe9 reads as é.
        assertEquals('\u00e9', in.read_char());
        assertEquals("caf\u00e9", in.read_string());

        byte[] utf8 = "caf\u00e9".getBytes(StandardCharsets.UTF_8);
        // In UTF-8 "café" takes 5 bytes, so with the NUL the length is 6.
        b = new CdrBuilder(false).ulong(utf8.length + 1);
        for (byte x : utf8) {
            b.octet(x);
        }
        b.octet(0);
        in = in(b, false, 2);
        // The code sets can be changed after the stream is made, and they take effect for the next
        // string read.
        in.setCodeSets(TcsToCharConverter.UTF_8, TcsToCharConverter.UTF_16);
        assertEquals("caf\u00e9", in.read_string());
    }

    @Test
    void wideCharsFollowTheGiopVersion() {
        CdrBuilder b = new CdrBuilder(false).ulong(2);
        // GIOP 1.0 has no wstring encoding, so reading one raises MARSHAL.
        assertThrows(MARSHAL.class, in(b, false, 0)::read_wstring);

        // GIOP 1.1: two octets a char in stream order, the count includes the NUL
        b = new CdrBuilder(true).ushort('x').ulong(3).ushort('o').ushort('k').ushort(0);
        // The wchar takes bytes 0..2 and the wstring count is aligned to 4, followed by o, k and
        // the NUL.
        EncoderInputStream in = in(b, true, 1);
        assertEquals('x', in.read_wchar());
        assertEquals("ok", in.read_wstring());

        // GIOP 1.2: octet counts, big-endian without a byte order mark, else as the mark says
        b = new CdrBuilder(true).octet(2, 0, 'x').ulong(4).octet(0, 'o', 0, 'k')
            .ulong(6).octet(0xff, 0xfe, 'o', 0, 'k', 0);
        in = in(b, true, 2);
        // In GIOP 1.2 each wchar has its own octet length, 2 here, followed by big-endian bytes,
        // while the stream itself is little-endian.
        assertEquals('x', in.read_wchar());
        assertEquals("ok", in.read_wstring());
        assertEquals("ok", in.read_wstring());
    }

    @Test
    void typeCodeIndirectionsForRecursionAndRepeats() {
        // struct Node { sequence<Node> kids; }, then the same TypeCode again by indirection
        CdrBuilder b = new CdrBuilder(false).ulong(TCKind._tk_struct).ulong(76).octet(0)
            .string("IDL:Node:1.0").string("Node").ulong(1).string("kids")
            .ulong(TCKind._tk_sequence).ulong(16).octet(0).ulong(-1).ulong(-76).ulong(0)
            .ulong(-1).ulong(-88);
        // The struct's encapsulation covers 8..84 and the sequence's 68..84. An indirection offset
        // counts from the offset's own position, so -76 at 76 and -88 at 88 both point to the
        // struct kind at 0.
        assertEquals(92, b.bytes().length);
        EncoderInputStream in = in(b, false, 2);
        TypeCode node = in.read_TypeCode();
        TypeCode kid = assertDoesNotThrow(() -> node.member_type(0).content_type());
        assertEquals("IDL:Node:1.0", assertDoesNotThrow(kid::id));
        assertEquals(TCKind.tk_struct, kid.kind());
        // The second TypeCode is only an indirection, and the reader returns the instance it
        // already built.
        assertSame(node, in.read_TypeCode());

        // The offset at 4 points back to its own -1 marker at 0, which cannot start a TypeCode.
        CdrBuilder bad = new CdrBuilder(false).ulong(-1).ulong(-4);
        assertThrows(MARSHAL.class, in(bad, false, 2)::read_TypeCode);
    }

    @Test
    void anyPrincipalAndPeekedExceptionId() {
        // The Any is a TypeCode kind followed by its value, and the principal is an octet sequence
        // of length 2.
        CdrBuilder b = new CdrBuilder(false).ulong(TCKind._tk_long).ulong(42)
            .octets(new byte[] {1, 2}).string("IDL:E:1.0");
        EncoderInputStream in = in(b, false, 2);
        Any any = in.read_any();
        assertEquals(42, any.extract_long());
        assertArrayEquals(new byte[] {1, 2}, in.read_Principal().name());
        // Peeking leaves the position unchanged, as the read_string that follows returns the same
        // id.
        assertEquals("IDL:E:1.0", in.peekUserExceptionId());
        assertEquals("IDL:E:1.0", in.read_string());
    }

    @Test
    void objectReferencesThroughTheOrb() {
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], props);
        try {
            // an IIOP 1.2 profile body (host, port, key "k", no components), then a nil reference
            byte[] profile = new CdrBuilder(false).octet(0, 1, 2).string("localhost").ushort(1234)
                .octets(new byte[] {'k'}).ulong(0).bytes();
            // One profile with tag 0 whose body is the encapsulation above; the empty type id with
            // zero profiles after it is the nil reference.
            byte[] ior = new CdrBuilder(false).string("IDL:Foo:1.0").ulong(1).ulong(0).octets(profile)
                .string("").ulong(0).bytes();
            EncoderInputStream in = new EncoderInputStream(orb, ior, ior.length);
            org.omg.CORBA.portable.ObjectImpl obj = (org.omg.CORBA.portable.ObjectImpl) in.read_Object();
            assertArrayEquals(new String[] {"IDL:Foo:1.0"}, obj._ids());
            // A reference read from the stream is backed by the ORB's ClientDelegate.
            assertEquals(com.ibm.rmi.corba.ClientDelegate.class, obj._get_delegate().getClass());
            assertNull(in.read_Object());
        } finally {
            orb.shutdown(true);
        }
    }

    static final String WSTRING = "IDL:omg.org/CORBA/WStringValue:1.0";

    @Test
    void valuesNullAndIndirection() {
        // The value tag carries one repository id, and the id string ends at 43, padded to 44. The
        // wstring body takes 44..52, the -1 at 52 marks an indirection whose -56 at 56 points to
        // the value at 0, and the final 0 is null.
        CdrBuilder b = new CdrBuilder(false).ulong(0x7fffff02).string(WSTRING)
            .ulong(4).octet(0, 'h', 0, 'i').ulong(-1).ulong(-56).ulong(0);
        EncoderInputStream in = in(b, false, 2);
        java.io.Serializable s = in.read_value();
        assertEquals("hi", s);
        assertSame(s, in.read_value());
        assertNull(in.read_value());
        // A tag that is neither null, an indirection nor a value tag cannot start a value.
        assertThrows(MARSHAL.class, in(new CdrBuilder(false).ulong(0x12345), false, 2)::read_value);
    }

    @Test
    void truncatedChunkedValueSkipsUnknownState() {
        // truncatable ids (a derived type not known here, then RdPoint), one chunk holding x and
        // a derived field, a nested chunked wstring value, the end tag, then the next datum
        CdrBuilder b = new CdrBuilder(false).ulong(0x7fffff0e).ulong(2)
            .string("IDL:com/ibm/rmi/iiop/RdPointPlus:1.0").string("IDL:com/ibm/rmi/iiop/RdPoint:1.0")
            .ulong(8).ulong(7).ulong(9)
            .ulong(0x7fffff0a).string(WSTRING).ulong(8).ulong(4).octet(0, 'h', 0, 'i').ulong(-2)
            .ulong(-1).ulong(0x11223344);
        // The 8-byte chunk holds x=7 and the unknown derived field 9. The nested value has its own
        // 8-byte chunk, and -2 and then -1 close the nested value and the outer one.
        EncoderInputStream in = in(b, false, 2);
        // The first id is unknown here, so the reader truncates to RdPoint, the second id, and
        // reads only x.
        RdPoint p = (RdPoint) in.read_value();
        assertEquals(7, p.x);
        // This long is read correctly only if the derived field, the nested value and both end
        // tags were all skipped.
        assertEquals(0x11223344, in.read_long());
    }

    @Test
    void roundTripWithTheWriter() {
        // The writer uses GIOP 1.2, and the reader is built from it so both sides share its
        // settings.
        EncoderOutputStream out = new EncoderOutputStream((com.ibm.rmi.ORB) ORB, (byte) 1, (byte) 2);
        out.write_octet((byte) 3);
        out.write_longlong(-5L);
        out.write_wstring("w\u00fcrde");
        out.write_string("plain");
        out.write_double(2.25);
        TypeCode tc = ORB.create_struct_tc("IDL:S:1.0", "S", new org.omg.CORBA.StructMember[] {
            new org.omg.CORBA.StructMember("a", ORB.get_primitive_tc(TCKind.tk_short), null)});
        out.write_TypeCode(tc);
        Any label = ORB.create_any();
        label.insert_longlong(4L);
        Any deflt = ORB.create_any();
        deflt.insert_octet((byte) 0);
        TypeCode union = ORB.create_union_tc("IDL:U:1.0", "U", ORB.get_primitive_tc(TCKind.tk_longlong),
            new org.omg.CORBA.UnionMember[] {
                new org.omg.CORBA.UnionMember("d", deflt, ORB.get_primitive_tc(TCKind.tk_long), null),
                new org.omg.CORBA.UnionMember("f", label, ORB.get_primitive_tc(TCKind.tk_float), null)});
        out.write_TypeCode(union);
        Any any = ORB.create_any();
        any.insert_string("in any");
        out.write_any(any);
        RdPoint p = new RdPoint();
        p.x = 12;
        out.write_value("v");
        out.write_value(p);
        // Writing the same RdPoint again gives an indirection, which the reader turns back into
        // the same object.
        out.write_value(p);
        out.write_value(new RdCustom());
        out.write_long(99);
        EncoderInputStream in = new EncoderInputStream(out, out.toByteArray(), 0);
        assertEquals(3, in.read_octet());
        assertEquals(-5L, in.read_longlong());
        assertEquals("w\u00fcrde", in.read_wstring());
        assertEquals("plain", in.read_string());
        assertEquals(2.25, in.read_double());
        // The struct and the union with a longlong discriminator have to come back equal, labels
        // and all.
        assertEquals(true, tc.equal(in.read_TypeCode()));
        assertEquals(true, union.equal(in.read_TypeCode()));
        assertEquals("in any", in.read_any().extract_string());
        assertEquals("v", in.read_value());
        RdPoint q = (RdPoint) in.read_value();
        assertEquals(12, q.x);
        assertSame(q, in.read_value());
        // The custom value comes back chunked, with its nested null and string read from inside
        // the chunks.
        RdCustom c = (RdCustom) in.read_value();
        assertEquals("s", c.s);
        assertEquals(2, c.n);
        assertEquals(99, in.read_long());
    }

    @Test
    void idrChosenByTheCallerIsReportedAndCopied() {
        // The last constructor argument turns schema on, and the copy constructor keeps that
        // setting.
        EncoderInputStream in = new EncoderInputStream(ORB, new byte[8], 8, false, true);
        assertEquals(true, in.isSchemaEnabledForStream());
        assertEquals(true, new EncoderInputStream(in).isSchemaEnabledForStream());
    }
}

/** A value type of the test, found through its default factory. */
class RdPoint implements StreamableValue {
    /**
     * The only state written, a single long.
     */
    int x;

    /**
     * Its id is the second entry in the truncatable list of
     * truncatedChunkedValueSkipsUnknownState.
     */
    public String[] _truncatable_ids() {
        return new String[] {"IDL:com/ibm/rmi/iiop/RdPoint:1.0"};
    }

    public void _write(OutputStream os) {
        os.write_long(x);
    }

    /**
     * Reads exactly what _write wrote, in the same order.
     */
    public void _read(InputStream is) {
        x = is.read_long();
    }

    public TypeCode _type() {
        return null;
    }
}

class RdPointDefaultFactory implements ValueFactory {
    public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream is) {
        // Passes a fresh RdPoint to the stream for it to fill.
        return is.read_value(new RdPoint());
    }
}

/** A custom value of the test: chunked, with nested values inside its chunks. */
class RdCustom implements org.omg.CORBA.portable.CustomValue {
    String s = "s";
    int n = 2;

    public String[] _truncatable_ids() {
        return new String[] {"IDL:com/ibm/rmi/iiop/RdCustom:1.0"};
    }

    /**
     * unmarshal must read in this same order: the long, then the null value, then the string
     * value.
     */
    public void marshal(org.omg.CORBA.DataOutputStream os) {
        os.write_long(n);
        os.write_Value(null);
        os.write_Value(s);
    }

    public void unmarshal(org.omg.CORBA.DataInputStream is) {
        n = is.read_long();
        assertNull(is.read_Value());
        s = (String) is.read_Value();
    }
}

class RdCustomDefaultFactory implements ValueFactory {
    public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream is) {
        // Passes a fresh RdCustom to the stream, which fills it through unmarshal.
        return is.read_value(new RdCustom());
    }
}
