/*
 * The singleton ORB's Any is checked: values inserted and extracted, the cases where extraction or
 * insertion is refused, and a round trip for each TypeCode kind. Each round trip goes through the
 * Any's own stream and through CDR encapsulation Codecs at GIOP 1.0, 1.1 and 1.2. init sets the
 * singleton class before ORB.init and keeps one ORB and its primitive TypeCodes for all tests. The
 * any helper builds Anys from value trees by marshalling through AnyImpl.write, and Pt with
 * PtDefaultFactory supplies the value-type case.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

class AnyImplTest {
    static ORB orb;
    static TypeCode tLong, tStr;

    @BeforeAll
    static void init() {
        // The property must be set before the no-argument ORB.init reads it. As a system property
        // it holds for the whole JVM.
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        orb = ORB.init();
        tLong = orb.get_primitive_tc(TCKind.tk_long);
        tStr = orb.get_primitive_tc(TCKind.tk_string);
    }

    static TypeCode p(TCKind k) { return orb.get_primitive_tc(k); }

    static Any longAny(int v) {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    /** An Any holding value tree v of tc, put in the way generated helpers do. */
    static Any any(TypeCode tc, Object v) throws Exception {
        Any a = orb.create_any();
        OutputStream out = a.create_output_stream();
        AnyImpl.write(out, tc, v);
        a.read_value(out.create_input_stream(), tc);
        return a;
    }

    /** Job 1: the singleton ORB's Anys take and give back values. */
    @Test
    void singletonAnyInsertExtract() throws Exception {
        Any a = orb.create_any();
        assertEquals(TCKind.tk_null, a.type().kind());
        a.insert_string("s");
        assertEquals("s", a.extract_string());
        // -1L fills all 64 bits, so the largest unsigned value comes back as the same bits.
        a.insert_ulonglong(-1L);
        assertEquals(TCKind.tk_ulonglong, a.type().kind());
        assertEquals(-1L, a.extract_ulonglong());
        Any in = longAny(4);
        a.insert_any(in);
        assertEquals(4, a.extract_any().extract_long());
        // The TypeCode's scale, 2, comes from the two digits after the point in -0.05.
        a.insert_fixed(new BigDecimal("-0.05"));
        assertEquals(2, a.type().fixed_scale());
        assertEquals(new BigDecimal("-0.05"), a.extract_fixed());
        a.insert_Object(null);
        assertNull(a.extract_Object());
        a.insert_any(in);
        assertEquals(4, a.create_input_stream().read_any().extract_long());
    }

    @Test
    void extractionRules() throws Exception {
        Any a = longAny(1);
        assertThrows(BAD_OPERATION.class, a::extract_short);
        assertThrows(BAD_OPERATION.class, a::extract_ulong);
        // The long was not put in as a Streamable, so extract_Streamable is refused with
        // BAD_INV_ORDER and not BAD_OPERATION.
        assertThrows(BAD_INV_ORDER.class, a::extract_Streamable);
        // The euro sign is outside ISO 8859-1, so it cannot be a narrow char.
        assertThrows(DATA_CONVERSION.class, () -> a.insert_char('\u20ac'));
        a.type(orb.create_alias_tc("IDL:L:1.0", "L", tLong));
        assertThrows(BAD_OPERATION.class, a::extract_long);
        // The holder's TypeCode is tk_long, so after this extract_long works again and the same
        // holder comes back from extract_Streamable.
        a.insert_Streamable(new IntHolder(9));
        assertEquals(9, a.extract_long());
        assertEquals(9, ((IntHolder) a.extract_Streamable()).value);
        assertTrue(a.equal(longAny(9)));
        assertFalse(a.equal(longAny(8)));
        Any aliased = any(orb.create_alias_tc("IDL:L:1.0", "L", tLong), 9);
        assertEquals(9, aliased.extract_long());
        // aliased holds 9 under the alias TypeCode and a holds it under plain tk_long, so the two
        // Anys are not equal.
        assertFalse(aliased.equal(a));
        // "abc" has 3 characters but the string is bounded to 2, so the write raises MARSHAL.
        assertThrows(MARSHAL.class, () -> any(orb.create_string_tc(2), "abc"));
    }

    /** Every kind of value survives create_input_stream and the Codec at each GIOP version. */
    @Test
    void everyKindRoundTrips() throws Exception {
        org.omg.CORBA_2_3.ORB o = (org.omg.CORBA_2_3.ORB) orb;
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A", "B", "C"});
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("c", p(TCKind.tk_char), null), new StructMember("d", p(TCKind.tk_double), null),
            new StructMember("e", en, null), new StructMember("s", orb.create_string_tc(8), null)});
        // An octet 0 label marks the default member of a union, so u1's case {5, sv} selects
        // struct S.
        Any dflt = orb.create_any();
        dflt.insert_octet((byte) 0);
        TypeCode u1 = orb.create_union_tc("IDL:U1:1.0", "U1", tLong, new UnionMember[] {
            new UnionMember("a", longAny(1), tStr, null), new UnionMember("z", dflt, st, null)});
        // u2 has no default member, so discriminator 3 selects no member and the value part is
        // null.
        TypeCode u2 = orb.create_union_tc("IDL:U2:1.0", "U2", tLong, new UnionMember[] {
            new UnionMember("a", longAny(1), tStr, null)});
        TypeCode ex = orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[] {new StructMember("m", tLong, null)});
        // R is recursive: k is a sequence of R. The case {1, [[2, []]]} is an R with v 1 holding
        // one R with v 2 and an empty k.
        TypeCode rec = orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {new StructMember("v", tLong, null),
            new StructMember("k", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:R:1.0")), null)});
        // The values of struct S are char 'q', double 2.5, enum index 2 (the "C" member) and "hi",
        // which fits the bound of 8.
        Object[] sv = {'q', 2.5, 2, "hi"};
        Object[][] cases = {
            {p(TCKind.tk_short), (short) -2}, {p(TCKind.tk_ushort), (short) 7}, {tLong, -5}, {p(TCKind.tk_ulong), 9},
            {p(TCKind.tk_longlong), -1L << 40}, {p(TCKind.tk_ulonglong), 3L}, {p(TCKind.tk_float), 1.5f},
            {p(TCKind.tk_double), -0.25}, {p(TCKind.tk_boolean), true}, {p(TCKind.tk_char), 'x'},
            {p(TCKind.tk_octet), (byte) -1}, {p(TCKind.tk_wchar), '\u20ac'}, {tStr, "hello"},
            {orb.create_string_tc(5), "abc"}, {p(TCKind.tk_wstring), "w\u20acs"},
            {orb.create_fixed_tc((short) 6, (short) 2), new BigDecimal("-1234.56")},
            {st, sv}, {u1, new Object[] {1, "one"}}, {u1, new Object[] {5, sv}}, {u2, new Object[] {3, null}},
            {en, 2}, {orb.create_sequence_tc(0, tLong), new Object[] {1, 2, 3}},
            {orb.create_sequence_tc(0, p(TCKind.tk_octet)), new byte[] {1, 2, 3}},
            {orb.create_array_tc(2, tStr), new Object[] {"a", "b"}}, {orb.create_alias_tc("IDL:L:1.0", "L", tLong), 4},
            {ex, new Object[] {"IDL:X:1.0", 8}}, {p(TCKind.tk_any), longAny(3)}, {p(TCKind.tk_TypeCode), rec},
            {rec, new Object[] {1, new Object[] {new Object[] {2, new Object[0]}}}},
            {orb.create_interface_tc("IDL:I:1.0", "I"), null}, {o.create_value_box_tc("IDL:B:1.0", "B", tStr), "boxed"},
            {o.create_value_tc(Pt.ID, "Pt", (short) 0, null, new ValueMember[] {new ValueMember("x", "", "", "", tLong,
                null, (short) 1)}), new Pt(42)}};
        CodecFactory f = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        for (int minor = 0; minor <= 2; minor++) {
            Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) minor));
            for (Object[] k : cases) {
                TypeCode tc = (TypeCode) k[0];
                int kind = tc.kind().value();
                // GIOP 1.0 defines no encoding for wchar or wstring, so those kinds are tested
                // only from 1.1 on.
                if (minor == 0 && (kind == TCKind._tk_wchar || kind == TCKind._tk_wstring))
                    continue;
                String what = "GIOP 1." + minor + " kind " + kind;
                Any a = any(tc, k[1]);
                Any copy = orb.create_any();
                copy.read_value(a.create_input_stream(), tc);
                assertTrue(a.equal(copy), what);
                // encode carries the TypeCode with the value, while encode_value drops it, so
                // decode_value has to be given tc.
                assertTrue(a.equal(c.decode(c.encode(a))), what);
                assertTrue(a.equal(c.decode_value(c.encode_value(a), tc)), what);
            }
        }
    }
}

/** A value type read back through its default factory. */
class Pt implements org.omg.CORBA.portable.StreamableValue {
    /**
     * The id is the only entry _truncatable_ids returns, and it is the id the value TypeCode is
     * built with.
     */
    static final String ID = "IDL:com/ibm/rmi/corba/Pt:1.0";
    int x;
    Pt(int x) { this.x = x; }
    public String[] _truncatable_ids() { return new String[] {ID}; }
    public void _read(InputStream in) { x = in.read_long(); }
    public void _write(OutputStream out) { out.write_long(x); }
    public TypeCode _type() { return null; }
    /**
     * Equality by x lets a Pt read back compare equal to the one written.
     */
    public boolean equals(Object o) { return o instanceof Pt && ((Pt) o).x == x; }
    public int hashCode() { return x; }
}

class PtDefaultFactory implements org.omg.CORBA.portable.ValueFactory {
    /**
     * A new Pt(0) is handed to the stream to be filled from the marshaled state, where _read sets
     * x.
     */
    public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) { return in.read_value(new Pt(0)); }
}
