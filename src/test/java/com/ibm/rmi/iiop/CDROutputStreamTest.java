/*
 * The CDR writer behind EncoderOutputStream: the bytes CORBA's CDR rules give for primitives,
 * strings, wide strings, fixed, TypeCodes, Anys, values and the GIOP header placeholders, checked
 * on streams made as the Codec, Message and ORB make them.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

class CDROutputStreamTest {

    /**
     * Shares the ORB held by CDRInputStreamTest, so these writers and that class's readers use one
     * ORB instance.
     */
    static final org.omg.CORBA.ORB ORB = CDRInputStreamTest.ORB;

    /**
     * Writes big-endian until setLittleEndian is called, as the expected octets below show, and
     * aligns each primitive from the stream's own first octet.
     */
    static EncoderOutputStream stream(int minor) {
        return new EncoderOutputStream((com.ibm.rmi.ORB) ORB, (byte) 1, (byte) minor);
    }

    /**
     * Spaces in the expected hex only group fields for reading; they are dropped before comparing
     * with the lowercase hex HexFormat.of() gives, so expected text must be lowercase.
     */
    static void assertBytes(String hex, EncoderOutputStream out) {
        assertEquals(hex.replace(" ", ""), HexFormat.of().formatHex(out.toByteArray()));
    }

    /**
     * A value type whose whole state is one long, written by _write and read by _read.
     */
    static final class Point implements StreamableValue {
        int x = 5;
        public String[] _truncatable_ids() { return new String[] { "IDL:Point:1.0" }; }
        public void _write(OutputStream os) { os.write_long(x); }
        public void _read(InputStream is) { x = is.read_long(); }
        public TypeCode _type() { return null; }
    }

    /**
     * With p set, marshal writes the same Point twice, so the second write must become an
     * indirection; the trailing octet lets unmarshal check that both reads ended in the right
     * place.
     */
    static final class Custom implements org.omg.CORBA.portable.CustomValue {
        int y = 7;
        Point p;
        public String[] _truncatable_ids() { return new String[] { "IDL:C:1.0" }; }
        public void marshal(DataOutputStream os) {
            os.write_long(y);
            if (p != null) {
                os.write_Value(p);
                os.write_Value(p);
                os.write_octet((byte) 9);
            }
        }
        public void unmarshal(DataInputStream is) {
            y = is.read_long();
            p = (Point) is.read_Value();
            assertEquals(p, is.read_Value());
            assertEquals(9, is.read_octet());
        }
    }

    @Test
    void codecEncodesAnyAsEncapsulation() throws Exception {
        CodecFactory f = CodecFactoryHelper.narrow(ORB.resolve_initial_references("CodecFactory"));
        Codec codec = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        Any any = ORB.create_any();
        any.insert_long(5);
        // An encapsulation begins with the byte-order octet padded to four; encode then writes the
        // TypeCode kind of long (3) before the value 5, while encode_value writes the value alone.
        assertEquals("00000000" + "00000003" + "00000005", HexFormat.of().formatHex(codec.encode(any)));
        assertEquals("00000000" + "00000005", HexFormat.of().formatHex(codec.encode_value(any)));
    }

    @Test
    void messageHeaderPlaceholdersArePatched() {
        Message m = new Message((byte) 1, (byte) 2);
        EncoderOutputStream out = stream(2);
        m.write(out);
        // Message.write fills the 12-octet header, with type and size still placeholders.
        assertEquals(12, out.get_offset());
        out.setPaddingPending(); // a GIOP 1.2 body starts on an 8-octet boundary
        assertEquals(12, out.get_offset());
        // The pending padding is only emitted now: four zero octets move the offset from 12 to 16
        // before 0x11, so the body ends at 17.
        out.write_octet((byte) 0x11);
        // Type and size are patched into the header after the body; setSize gets the end offset 17
        // and stores the body length 17 - 12 = 5.
        m.setType(1);
        m.setSize(out.get_offset());
        assertBytes("47494f50 0102 00 01 00000005 00000000 11", out);
    }

    @Test
    void primitivesAlignFromStreamStartInEitherByteOrder() {
        EncoderOutputStream out = stream(2);
        out.write_octet((byte) 1);
        out.write_short((short) 0x0203);
        out.write_long(0x04050607);
        out.write_octet((byte) 8);
        out.write_longlong(0x1112131415161718L);
        out.write_boolean(true);
        out.write_double(1.0);
        // Octet at 0, one pad so the short sits at 2, long at 4, octet at 8, seven pads so the
        // longlong starts at 16, boolean at 24, seven pads so the double starts at 32.
        assertBytes("01 00 0203 04050607 08 00000000000000 1112131415161718 01 00000000000000 3ff0000000000000", out);

        out = stream(2);
        out.setLittleEndian(true);
        // putEndian writes the byte-order octet 01; the long then pads from 1 to 4 and, like the
        // float and each array short, is written least significant octet first.
        out.putEndian();
        out.write_long(0x04050607);
        out.write_float(1.0f);
        out.write_short_array(new short[] { 1, 2 }, 0, 2);
        assertBytes("01 000000 07060504 0000803f 0100 0200", out);
    }

    @Test
    void stringsUseTheCharCodeSet() {
        EncoderOutputStream out = stream(2);
        out.write_string("h\u00e9");
        out.write_char('a');
        assertBytes("00000003 68e900 61", out);
        // A character with no one-octet form in that code set fails as DATA_CONVERSION instead of
        // being written.
        assertThrows(DATA_CONVERSION.class, () -> stream(2).write_char('\u20ac'));

        EncoderOutputStream utf = stream(2);
        utf.setCodeSets(TcsToCharConverter.UTF_8, 0);
        utf.write_string("h\u00e9");
        assertBytes("00000004 68c3a900", utf);
        // A char is one octet, so a character needing two UTF-8 octets cannot be written.
        assertThrows(DATA_CONVERSION.class, () -> utf.write_char('\u00e9'));
    }

    @Test
    void wideCharsFollowTheGiopVersion() {
        EncoderOutputStream out = stream(2);
        out.write_wchar('A');
        out.write_wstring("hi");
        // GIOP 1.2: the wchar is a length octet 02 and two UTF-16 octets; the wstring pads from 3
        // to 4, and its length 4 counts octets with no terminator.
        assertBytes("02 0041 00 00000004 00680069", out);

        out = stream(1);
        out.setLittleEndian(true);
        out.write_wchar('A');
        out.write_wstring("hi");
        // GIOP 1.1 little-endian: the wchar has no length octet, the wstring pads from 2 to 4, and
        // its length 3 counts characters including the zero terminator.
        assertBytes("4100 0000 03000000 6800 6900 0000", out);

        // GIOP 1.0 has no wide characters, so both writes throw MARSHAL.
        assertThrows(MARSHAL.class, () -> stream(0).write_wstring("hi"));
        assertThrows(MARSHAL.class, () -> stream(0).write_wchar('A'));
    }

    @Test
    void fixedIsPackedDecimal() {
        EncoderOutputStream out = stream(2);
        out.write_fixed(new BigDecimal("123.45"));
        out.write_fixed(new BigDecimal("-1.50"));
        out.write_fixed(new BigDecimal("0"));
        // Two digits per octet with the sign in the last nibble, c positive and d negative: 123.45
        // gives 12345 then c in three octets, -1.50 keeps its trailing zero as 150 then d, and 0
        // is the single octet 0c; nothing is aligned.
        assertBytes("12345c 150d 0c", out);
    }

    @Test
    void complexTypeCodesAreEncapsulated() {
        EncoderOutputStream out = stream(2);
        out.write_TypeCode(ORB.create_alias_tc("IDL:A:1.0", "A", ORB.get_primitive_tc(TCKind.tk_long)));
        // Kind 0x15, then length 0x20 = 32: byte order and pads (4), id length (8), ten id octets,
        // nine characters plus NUL (18), pads (20), name length (24), name and NUL (26), pads
        // (28), aliased kind long (32).
        assertBytes("00000015 00000020 00 000000 0000000a 49444c3a413a312e3000 0000 00000002 4100 0000 00000003", out);
    }

    @Test
    void recursiveTypeCodeIsAnIndirection() {
        TypeCode kids = ORB.create_sequence_tc(0, ORB.create_recursive_tc("IDL:Node:1.0"));
        TypeCode node = ORB.create_struct_tc("IDL:Node:1.0", "Node",
                new StructMember[] { new StructMember("kids", kids, null) });
        EncoderOutputStream out = stream(2);
        out.write_TypeCode(node);
        // The recursive member is the marker ffffffff and offset ffffffb4 = -76; that offset field
        // sits at stream offset 76, so it points back to the struct's kind at 0. The struct
        // encapsulation runs from 8 to 84, hence 0x4c = 76.
        assertBytes("0000000f 0000004c 00 000000 0000000d 49444c3a4e6f64653a312e3000 000000 00000005 4e6f646500 000000"
                + "00000001 00000005 6b69647300 000000 00000013 00000010 00 000000 ffffffff ffffffb4 00000000", out);
    }

    @Test
    void valuesCarryTagIdAndIndirection() {
        EncoderOutputStream out = stream(2);
        Point p = new Point();
        out.write_value(p);
        out.write_value(p);
        out.write_value(null);
        // Tag 7fffff02 marks a value with one repository id; id length 14 and two pads put x at
        // 24. The repeated object is ffffffff with offset -32 from its position 32, back to the
        // first tag at 0; null is a zero tag.
        assertBytes("7fffff02 0000000e 49444c3a506f696e743a312e3000 0000 00000005 ffffffff ffffffe0 00000000", out);
    }

    @Test
    void customValuesAreChunked() {
        EncoderOutputStream out = stream(2);
        out.write_value(new Custom());
        // Tag 7fffff0a adds the chunking bit; after the id and two pads a 4-octet chunk holds y,
        // and end tag ffffffff closes the value since p is null.
        assertBytes("7fffff0a 0000000a 49444c3a433a312e3000 0000 00000004 00000007 ffffffff", out);
    }

    @Test
    void bufferGrowsAndNilObjectIsNilIor() {
        EncoderOutputStream out = stream(2);
        byte[] big = new byte[5000];
        big[4999] = 9;
        out.write_octet_array(big, 0, big.length);
        // 5000 is a multiple of four, so the nil reference starts unpadded: type id length 1 (only
        // the NUL), three pads and a profile count of zero, twelve octets.
        out.write_Object(null);
        byte[] b = out.toByteArray();
        assertEquals(5000 + 12, b.length);
        assertEquals(9, b[4999]);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(b, 5000, 5012));
        out.releaseBuffer();
        // After releaseBuffer the stream has no storage, so a further write fails as MARSHAL.
        assertThrows(MARSHAL.class, () -> out.write_long(1));
    }

    @Test
    void roundTripThroughEncoderInputStream() {
        TypeCode kids = ORB.create_sequence_tc(0, ORB.create_recursive_tc("IDL:Node:1.0"));
        // Two members use one recursive sequence TypeCode, so reading must resolve the recursion
        // in both.
        TypeCode node = ORB.create_struct_tc("IDL:Node:1.0", "Node",
                new StructMember[] { new StructMember("kids", kids, null), new StructMember("more", kids, null) });
        for (int minor = 1; minor <= 2; minor++) {
            EncoderOutputStream out = stream(minor);
            // Covers GIOP 1.1 little-endian and 1.2 big-endian; create_input_stream reads in the
            // stream's own version and byte order.
            out.setLittleEndian(minor == 1);
            out.write_octet((byte) 7);
            out.write_longlong(-2L);
            out.write_string("h\u00e9");
            out.write_wstring("w\u20ac");
            out.write_wchar('\u03a9');
            out.write_TypeCode(node);
            Any any = ORB.create_any();
            any.insert_wstring("in any");
            out.write_any(any);
            out.write_value("boxed");
            out.write_abstract_interface("abstract");
            InputStream in = out.create_input_stream();
            assertEquals(7, in.read_octet());
            assertEquals(-2L, in.read_longlong());
            assertEquals("h\u00e9", in.read_string());
            assertEquals("w\u20ac", in.read_wstring());
            assertEquals('\u03a9', in.read_wchar());
            assertEquals(true, in.read_TypeCode().equal(node));
            assertEquals("in any", in.read_any().extract_wstring());
            assertEquals("boxed", ((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
            assertEquals("abstract", ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
        }
    }

    @Test
    void chunkedValuesRoundTripWithFactories() {
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA_2_3.ORB orb = (org.omg.CORBA_2_3.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        // Factories let the reader rebuild Point and Custom from their repository ids into new
        // instances.
        orb.register_value_factory("IDL:Point:1.0", in -> in.read_value(new Point()));
        orb.register_value_factory("IDL:C:1.0", in -> in.read_value(new Custom()));
        Custom c = new Custom();
        c.p = new Point();
        c.p.x = 3;
        EncoderOutputStream out = new EncoderOutputStream((com.ibm.rmi.ORB) orb, (byte) 1, (byte) 2);
        out.write_value(c);
        // This Point was already written inside the chunked Custom, so it is an indirection, and
        // reading it must return the very object back.p holds.
        out.write_value(c.p);
        // A long after the values checks that the reader consumed chunks and end tags exactly.
        out.write_long(77);
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();
        Custom back = (Custom) in.read_value();
        assertEquals(3, back.p.x);
        assertEquals(back.p, in.read_value());
        assertEquals(77, in.read_long());
        orb.destroy();
    }
}
