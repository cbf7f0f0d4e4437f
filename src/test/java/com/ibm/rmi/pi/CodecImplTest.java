/*
 * Checks the Codec that the CodecFactory of the singleton ORB hands out for CDR encapsulation. It
 * round-trips an Any whole and value only, refuses encodings it does not support, decodes
 * little-endian input, and rejects malformed bytes with only FormatMismatch or MARSHAL. init runs
 * once and fills the static ORB, factory and two primitive TypeCodes that every test shares.
 * codec(minor) then makes a fresh codec for each test.
 */
package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;

class CodecImplTest {
    static ORB orb;
    static CodecFactory factory;
    static TypeCode tLong, tStr;

    @BeforeAll
    static void init() throws Exception {
        // The singleton class must be set before the no-argument ORB.init(), which returns the
        // singleton ORB.
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        orb = ORB.init();
        factory = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        tLong = orb.get_primitive_tc(TCKind.tk_long);
        tStr = orb.get_primitive_tc(TCKind.tk_string);
    }

    static Codec codec(int minor) throws UnknownEncoding {
        // CDR encapsulation version 1.minor; the factory decides which minors it accepts.
        return factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) minor));
    }

    static Any any() { return orb.create_any(); }

    static Any longAny(int v) {
        Any a = any();
        a.insert_long(v);
        return a;
    }

    /** Job 2: the CodecFactory's codec round-trips an Any, whole and value only. */
    @Test
    void codecRoundTrip() throws Exception {
        Codec c = codec(2);
        assertTrue(c instanceof CodecImpl);
        Any a = longAny(0x12345678);
        byte[] b = c.encode(a);
        // Big-endian encapsulation: byte-order octet 0, three bytes of padding, the TypeCode kind
        // 3 (tk_long) as 4 bytes, then the long.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 3, 0x12, 0x34, 0x56, 0x78}, b);
        // decode rebuilds TypeCode and value, so the result equals the original Any.
        assertTrue(a.equal(c.decode(b)));
        // encode_value leaves the TypeCode out, so decode_value has to be given tLong.
        assertEquals(0x12345678, c.decode_value(c.encode_value(a), tLong).extract_long());
    }

    @Test
    void unknownEncodings() {
        // A format other than ENCODING_CDR_ENCAPS, version 1.3, and major version 2 each give
        // UnknownEncoding.
        assertThrows(UnknownEncoding.class, () -> factory.create_codec(new Encoding((short) 1, (byte) 1, (byte) 2)));
        assertThrows(UnknownEncoding.class, () -> codec(3));
        assertThrows(UnknownEncoding.class,
            () -> factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 2, (byte) 0)));
    }

    /** Bytes another ORB wrote in little-endian order decode. */
    @Test
    void littleEndianInputDecodes() throws Exception {
        Codec c = codec(2);
        // Byte-order octet 1 means little-endian: the kind 3 and the value follow least
        // significant byte first.
        byte[] le = {1, 0, 0, 0, 3, 0, 0, 0, 0x78, 0x56, 0x34, 0x12};
        assertEquals(0x12345678, c.decode(le).extract_long());
        TypeCode st = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {
            new StructMember("s", orb.get_primitive_tc(TCKind.tk_short), null), new StructMember("t", tStr, null)});
        // After the flag byte, one padding byte aligns the short 7 to offset 2. The string length
        // 3 follows at offset 4, then "hi" and its terminating zero.
        byte[] v = {1, 0, 7, 0, 3, 0, 0, 0, 'h', 'i', 0};
        Any a = c.decode_value(v, st);
        org.omg.CORBA.portable.InputStream in = a.create_input_stream();
        assertEquals(7, in.read_short());
        assertEquals("hi", in.read_string());
    }

    /** Bytes that do not match raise FormatMismatch or MARSHAL, never another exception. */
    @Test
    void badInputIsRefused() throws Exception {
        Codec c = codec(2);
        // Each array is malformed: empty, shorter than a header, cut off inside a value, or
        // carrying a kind or length the codec cannot accept.
        byte[][] bad = {{}, {0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 3, 1}, {0, 0, 0, 0, 0x7f, 0, 0, 0},
                        {0, 0, 0, 0, 0, 0, 0, 18, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x70},
                        {0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 5},
                        {0, 0, 0, 0, 0, 0, 0, 18, 0, 0, 0, 0, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff}};
        for (byte[] b : bad)
            assertRefused(() -> c.decode(b));
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A"});
        // The enum E has one member, so the index 5 is out of range.
        assertRefused(() -> c.decode_value(new byte[] {0, 0, 0, 0, 0, 0, 0, 5}, en));
        // A length of 4 means three characters plus the zero, more than the string bound of 2.
        assertRefused(() -> c.decode_value(new byte[] {0, 0, 0, 0, 0, 0, 0, 4, 'a', 'b', 'c', 0}, orb.create_string_tc(2)));
    }

    interface Call { void run() throws Exception; }

    /**
     * Passes only on FormatMismatch or MARSHAL. A normal return or any other exception fails the
     * test.
     */
    static void assertRefused(Call call) {
        try {
            call.run();
            fail("decoded bad input");
        } catch (FormatMismatch | MARSHAL e) {
            // expected
        } catch (Exception e) {
            fail("wrong exception " + e);
        }
    }
}
