/*
 * The ORB's Any. It holds a TypeCode and the value decoded from a stream (or inserted directly),
 * kept as a tree of plain Java objects that does not depend on the byte order or alignment of the
 * stream it came from:
 *   short/ushort Short, long/ulong/enum Integer, longlong/ulonglong Long, float Float, double
 *   Double, boolean Boolean, char/wchar Character, octet Byte, string/wstring String, fixed
 *   BigDecimal, any Any, TypeCode TypeCode, Principal Principal, objref and abstract interface the
 *   object, value the Serializable; struct Object[] of members, exception Object[] of the
 *   repository id then the members, union Object[]{discriminator, member or null}, sequence and
 *   array Object[] of elements (octet sequences byte[]), alias the value of its content type,
 *   value box the boxed content.
 * read_value decodes such a tree by the TypeCode, write_value encodes it again onto any stream, and
 * create_input_stream encodes it onto a fresh stream of the ORB and hands back that stream's input
 * side. A Streamable inserted with insert_Streamable is kept as it is and written through _write.
 */
package com.ibm.rmi.corba;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public class AnyImpl extends org.omg.CORBA.Any
{
    private static final long serialVersionUID = 0L;

    private final transient org.omg.CORBA.ORB orb;
    /**
     * A new Any has the null TypeCode and no value, so every extract on it fails in get with a
     * kind mismatch until something is inserted or read.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /** The value tree (see the file comment); null when empty or when a Streamable is held. */
    private Object value;
    /**
     * Set only by insert_Streamable; while it is non-null, value stays null and the tree is
     * rebuilt from the Streamable on demand by tree().
     */
    private Streamable streamable;

    /**
     * The ORB is kept to create the output streams used by create_output_stream and
     * create_input_stream, and to build the fixed TypeCode in insert_fixed.
     */
    public AnyImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    // ------------------------------------------------------------------ type and streams

    public TypeCode type()
    {
        return type;
    }

    /** Sets the type and clears the value. */
    public void type(TypeCode t)
    {
        // Going through set also drops any held Streamable, so after type(t) the Any holds t with
        // no value; extracting then fails with BAD_OPERATION unless t is an objref.
        if (t == null)
            throw new BAD_PARAM("AnyImpl: null TypeCode", 0, CompletionStatus.COMPLETED_NO);
        set(t, null);
    }

    public void read_value(InputStream in, TypeCode tc) throws MARSHAL
    {
        // The value is decoded first and stored only on success, so a MARSHAL leaves the Any's
        // previous type and value as they were.
        if (tc == null)
            throw new BAD_PARAM("AnyImpl: null TypeCode", 0, CompletionStatus.COMPLETED_NO);
        // Bad casts, null members and short reads while walking the TypeCode surface as runtime
        // exceptions; they are all turned into MARSHAL with the original kept as the cause.
        try {
            set(tc, read(in, tc));
        } catch (BadKind | Bounds | IndexOutOfBoundsException | ClassCastException | NullPointerException e) {
            MARSHAL m = new MARSHAL("AnyImpl: cannot read a value of this TypeCode: " + e, 0,
                                    CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    public void write_value(OutputStream out)
    {
        // A held Streamable writes itself and its own encoding is used; the value tree is not
        // consulted.
        if (streamable != null) {
            streamable._write(out);
            return;
        }
        // The tree must match the TypeCode shape described in the file comment; a wrong box type
        // shows up as ClassCastException and a missing member as NullPointerException, both
        // reported as MARSHAL.
        try {
            write(out, type, value);
        } catch (BadKind | Bounds | ClassCastException | NullPointerException e) {
            MARSHAL m = new MARSHAL("AnyImpl: value does not match its TypeCode: " + e, 0,
                                    CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    public OutputStream create_output_stream()
    {
        return orb.create_output_stream();
    }

    public InputStream create_input_stream()
    {
        // Each call encodes the current value again onto a fresh stream, so the returned input
        // stream starts at the value and is independent of earlier calls.
        OutputStream out = orb.create_output_stream();
        write_value(out);
        return out.create_input_stream();
    }

    public boolean equal(org.omg.CORBA.Any a)
    {
        if (a == this)
            return true;
        // TypeCodes are compared with TypeCode.equal before any decoding, so two Anys of
        // differently aliased types are unequal even when their values match.
        if (a == null || !type.equal(a.type()))
            return false;
        try {
            // The other Any may be another implementation, so valueOf decodes it from its own
            // input stream when it is not an AnyImpl; the two trees are then compared deeply.
            return same(tree(), valueOf(a));
        } catch (BadKind | Bounds e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ insert and extract

    public short extract_short() { return (Short) get(TCKind._tk_short); }
    public void insert_short(short s) { prim(TCKind._tk_short, s); }
    public int extract_long() { return (Integer) get(TCKind._tk_long); }
    public void insert_long(int l) { prim(TCKind._tk_long, l); }
    public long extract_longlong() { return (Long) get(TCKind._tk_longlong); }
    public void insert_longlong(long l) { prim(TCKind._tk_longlong, l); }
    public short extract_ushort() { return (Short) get(TCKind._tk_ushort); }
    public void insert_ushort(short s) { prim(TCKind._tk_ushort, s); }
    public int extract_ulong() { return (Integer) get(TCKind._tk_ulong); }
    public void insert_ulong(int l) { prim(TCKind._tk_ulong, l); }
    public long extract_ulonglong() { return (Long) get(TCKind._tk_ulonglong); }
    public void insert_ulonglong(long l) { prim(TCKind._tk_ulonglong, l); }
    public float extract_float() { return (Float) get(TCKind._tk_float); }
    public void insert_float(float f) { prim(TCKind._tk_float, f); }
    public double extract_double() { return (Double) get(TCKind._tk_double); }
    public void insert_double(double d) { prim(TCKind._tk_double, d); }
    public boolean extract_boolean() { return (Boolean) get(TCKind._tk_boolean); }
    public void insert_boolean(boolean b) { prim(TCKind._tk_boolean, b); }
    public char extract_wchar() { return (Character) get(TCKind._tk_wchar); }
    public void insert_wchar(char c) { prim(TCKind._tk_wchar, c); }
    public byte extract_octet() { return (Byte) get(TCKind._tk_octet); }
    public void insert_octet(byte b) { prim(TCKind._tk_octet, b); }
    /**
     * The inserted Any is kept by reference, not copied, so later changes to it show through this
     * one.
     */
    public org.omg.CORBA.Any extract_any() { return (org.omg.CORBA.Any) get(TCKind._tk_any); }
    public void insert_any(org.omg.CORBA.Any a) { prim(TCKind._tk_any, notNull(a)); }
    public TypeCode extract_TypeCode() { return (TypeCode) get(TCKind._tk_TypeCode); }
    public void insert_TypeCode(TypeCode t) { prim(TCKind._tk_TypeCode, notNull(t)); }
    public Principal extract_Principal() { return (Principal) get(TCKind._tk_Principal); }
    public void insert_Principal(Principal p) { prim(TCKind._tk_Principal, p); }
    public String extract_string() { return (String) get(TCKind._tk_string); }
    public String extract_wstring() { return (String) get(TCKind._tk_wstring); }
    public BigDecimal extract_fixed() { return (BigDecimal) get(TCKind._tk_fixed); }

    /**
     * char is stored as Character, and insert_char keeps its value within one octet, so a char
     * read back always fits ISO 8859-1.
     */
    public char extract_char()
    {
        return (Character) get(TCKind._tk_char);
    }

    public void insert_char(char c)
    {
        // Example: 'é' (0xE9) is accepted, while '€' (0x20AC) exceeds 0xff and is rejected before
        // the Any changes.
        if (c > 0xff)
            throw new DATA_CONVERSION("AnyImpl: char " + (int) c + " is outside ISO 8859-1", 0,
                                      CompletionStatus.COMPLETED_NO);
        prim(TCKind._tk_char, c);
    }

    public void insert_string(String s)
    {
        prim(TCKind._tk_string, notNull(s));
    }

    public void insert_wstring(String s)
    {
        prim(TCKind._tk_wstring, notNull(s));
    }

    /** The object of an objref Any, or of an abstract interface Any holding an object. */
    public org.omg.CORBA.Object extract_Object()
    {
        // An abstract interface Any may hold either an object reference or a value; only the
        // object or a null is returned here, and a value falls through to get, which fails because
        // the kind is not objref.
        if (realKind() == TCKind._tk_abstract_interface) {
            Object v = tree();
            if (v == null || v instanceof org.omg.CORBA.Object)
                return (org.omg.CORBA.Object) v;
        }
        return (org.omg.CORBA.Object) get(TCKind._tk_objref);
    }

    public void insert_Object(org.omg.CORBA.Object o)
    {
        // A null object is allowed and stands for a nil reference; get lets a null through for
        // objref only.
        prim(TCKind._tk_objref, o);
    }

    public void insert_Object(org.omg.CORBA.Object o, TypeCode t)
    {
        // Aliases are stripped before the check, so an alias of an objref TypeCode is accepted and
        // kept as given.
        if (t == null || TypeCodeImpl.unalias(t).kind().value() != TCKind._tk_objref)
            throw new BAD_PARAM("AnyImpl: insert_Object needs an objref TypeCode", 0,
                                CompletionStatus.COMPLETED_NO);
        set(t, o);
    }

    public Serializable extract_Value()
    {
        int k = realKind();
        Object v = tree();
        // Value, value box and abstract interface Anys all carry Serializable trees; an abstract
        // interface holding an object reference, or a tree that is not Serializable, is refused,
        // while a null value is returned as null.
        if (k != TCKind._tk_value && k != TCKind._tk_value_box && k != TCKind._tk_abstract_interface
            || v instanceof org.omg.CORBA.Object || v != null && !(v instanceof Serializable))
            throw badExtract(TCKind._tk_value);
        return (Serializable) v;
    }

    /** A value without a TypeCode is typed as CORBA::ValueBase. */
    public void insert_Value(Serializable v)
    {
        prim(TCKind._tk_value, v);
    }

    public void insert_Value(Serializable v, TypeCode t) throws MARSHAL
    {
        // A null TypeCode maps to -1 so it fails the same check as a wrong kind and raises MARSHAL
        // rather than BAD_PARAM.
        int k = (t == null) ? -1 : TypeCodeImpl.unalias(t).kind().value();
        if (k != TCKind._tk_value && k != TCKind._tk_value_box && k != TCKind._tk_abstract_interface)
            throw new MARSHAL("AnyImpl: insert_Value needs a value TypeCode", 0, CompletionStatus.COMPLETED_NO);
        set(t, v);
    }

    public Streamable extract_Streamable() throws BAD_INV_ORDER
    {
        if (streamable == null)
            throw new BAD_INV_ORDER("AnyImpl: no Streamable was inserted", 0, CompletionStatus.COMPLETED_NO);
        return streamable;
    }

    public void insert_Streamable(Streamable s)
    {
        // The type comes from the Streamable itself; notNull rejects a null Streamable before
        // _type is called.
        type = notNull(s)._type();
        value = null;
        streamable = s;
    }

    public void insert_fixed(BigDecimal v)
    {
        notNull(v);
        // A negative scale is brought to zero first so the digit count below counts trailing
        // zeros; example: 1E+2 becomes 100 with scale 0, giving 3 digits.
        if (v.scale() < 0)
            v = v.setScale(0);
        // Digits are the larger of the unscaled digits and the scale, since a value such as 0.001
        // (unscaled 1, scale 3) still needs 3 digits; 12.345 gives unscaled 12345, so 5 digits
        // with scale 3.
        int digits = Math.max(v.unscaledValue().abs().toString().length(), v.scale());
        // 31 is the largest digit count a fixed TypeCode can describe; the check runs before the
        // TypeCode is built so the Any is left unchanged on failure.
        if (digits > 31)
            throw new DATA_CONVERSION("AnyImpl: more than 31 digits", 0, CompletionStatus.COMPLETED_NO);
        set(new TypeCodeImpl(orb, TCKind._tk_fixed, (short) digits, (short) v.scale()), v);
    }

    public void insert_fixed(BigDecimal v, TypeCode t) throws BAD_INV_ORDER
    {
        notNull(v);
        // The value is stored as given; whether it fits the TypeCode's digits and scale is only
        // checked when writeFixed encodes it.
        if (t == null || TypeCodeImpl.unalias(t).kind().value() != TCKind._tk_fixed)
            throw new BAD_INV_ORDER("AnyImpl: insert_fixed needs a fixed TypeCode", 0,
                                    CompletionStatus.COMPLETED_NO);
        set(t, v);
    }

    // ------------------------------------------------------------------ helpers of the Any

    private void set(TypeCode t, Object v)
    {
        // Every insert funnels through here, so a held Streamable is always dropped when a tree
        // value is set.
        type = t;
        value = v;
        streamable = null;
    }

    /**
     * Primitive inserts take the shared primitive TypeCode of the kind; no alias or bounded type
     * is recorded.
     */
    private void prim(int kind, Object v)
    {
        set(TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind)), v);
    }

    private int realKind()
    {
        return TypeCodeImpl.unalias(type).kind().value();
    }

    private Object get(int kind)
    {
        // The kind is compared after unaliasing, so extract_long works on an alias of long as well
        // as on long itself.
        if (realKind() != kind)
            throw badExtract(kind);
        Object v = tree();
        // Only objref may legitimately hold null (a nil reference); any other empty value, as
        // after type(t), raises BAD_OPERATION rather than returning null.
        if (v == null && kind != TCKind._tk_objref)
            throw new BAD_OPERATION("AnyImpl: the Any holds no value", 0, CompletionStatus.COMPLETED_NO);
        return v;
    }

    private BAD_OPERATION badExtract(int kind)
    {
        return new BAD_OPERATION("AnyImpl: cannot extract kind " + kind + " from an Any of kind "
                                 + type.kind().value(), 0, CompletionStatus.COMPLETED_NO);
    }

    /** The value tree, decoding a held Streamable if need be. */
    private Object tree()
    {
        // With a Streamable held, the tree is rebuilt by encoding it onto a fresh stream and
        // decoding that by the type, so each extract repeats the round trip.
        if (streamable == null)
            return value;
        try {
            return read(create_input_stream(), type);
        } catch (BadKind | Bounds e) {
            throw new MARSHAL("AnyImpl: " + e, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private static <T> T notNull(T o)
    {
        if (o == null)
            throw new BAD_PARAM("AnyImpl: null value", 0, CompletionStatus.COMPLETED_NO);
        return o;
    }

    /** The value tree of any Any. */
    private static Object valueOf(org.omg.CORBA.Any a) throws BadKind, Bounds
    {
        // For another Any implementation only its public stream interface is available, so its
        // value is recovered by decoding its input stream.
        if (a instanceof AnyImpl)
            return ((AnyImpl) a).tree();
        return read(a.create_input_stream(), a.type());
    }

    /** The value of a union label, comparable with a discriminator value read from a stream. */
    static Object labelValue(org.omg.CORBA.Any label)
    {
        // Union labels are Anys; decoding them to trees makes them comparable with equals against
        // discriminators read by read, for example an Integer label against an Integer enum
        // ordinal.
        try {
            return valueOf(label);
        } catch (BadKind | Bounds e) {
            throw new BAD_PARAM("AnyImpl: bad label " + e, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    // ------------------------------------------------------------------ decoding and encoding

    private static MARSHAL marshal(String msg)
    {
        return new MARSHAL("AnyImpl: " + msg, 0, CompletionStatus.COMPLETED_NO);
    }

    /** Decodes the value of TypeCode tc from in into a value tree. */
    static Object read(InputStream in, TypeCode tc) throws BadKind, Bounds
    {
        // Aliases are resolved up front so every case below sees the real kind; nested aliases in
        // members are resolved by the recursive calls.
        tc = TypeCodeImpl.unalias(tc);
        int k = tc.kind().value();
        switch (k) {
        case TCKind._tk_null: case TCKind._tk_void: return null;
        case TCKind._tk_short: return in.read_short();
        case TCKind._tk_ushort: return in.read_ushort();
        case TCKind._tk_long: return in.read_long();
        case TCKind._tk_ulong: return in.read_ulong();
        case TCKind._tk_longlong: return in.read_longlong();
        case TCKind._tk_ulonglong: return in.read_ulonglong();
        case TCKind._tk_float: return in.read_float();
        case TCKind._tk_double: return in.read_double();
        case TCKind._tk_boolean: return in.read_boolean();
        case TCKind._tk_char: return in.read_char();
        case TCKind._tk_wchar: return in.read_wchar();
        case TCKind._tk_octet: return in.read_octet();
        case TCKind._tk_any: return in.read_any();
        case TCKind._tk_TypeCode: return in.read_TypeCode();
        case TCKind._tk_Principal: return in.read_Principal();
        case TCKind._tk_objref: return in.read_Object();
        case TCKind._tk_string: case TCKind._tk_wstring: {
            String s = (k == TCKind._tk_string) ? in.read_string() : in.read_wstring();
            // A bound of 0 means unbounded; lengths are compared as unsigned so the check agrees
            // with the unsigned bound in the TypeCode.
            if (tc.length() != 0 && Integer.compareUnsigned(s.length(), tc.length()) > 0)
                throw marshal("string of " + s.length() + " exceeds its bound " + tc.length());
            return s;
        }
        case TCKind._tk_fixed: return readFixed(in, tc.fixed_digits(), tc.fixed_scale());
        case TCKind._tk_enum: {
            int e = in.read_long();
            // An enum is read as its ordinal and must lie in 0 to member_count - 1; example: with
            // three enumerators, 3 is refused.
            if (e < 0 || e >= tc.member_count())
                throw marshal("enumerator " + e + " out of range");
            return e;
        }
        case TCKind._tk_struct: case TCKind._tk_except: {
            // An exception's tree carries its repository id at index 0, which shifts each member
            // by one; x keeps that offset for both array size and member index.
            int x = (k == TCKind._tk_except) ? 1 : 0;
            Object[] v = new Object[tc.member_count() + x];
            if (x == 1)
                v[0] = in.read_string();
            for (int i = x; i < v.length; i++)
                v[i] = read(in, tc.member_type(i - x));
            return v;
        }
        case TCKind._tk_union: {
            Object d = read(in, tc.discriminator_type());
            // The discriminator chooses the member; with no matching label and no default, the
            // tree holds null and no member bytes are read.
            int m = unionMember(tc, d);
            return new Object[] { d, (m < 0) ? null : read(in, tc.member_type(m)) };
        }
        case TCKind._tk_sequence: case TCKind._tk_array: {
            int n = tc.length();
            if (k == TCKind._tk_sequence) {
                int len = in.read_ulong();
                // The sequence length is a ulong; compared unsigned against the bound, and then
                // any length above Integer.MAX_VALUE turns negative and is refused below.
                if (n != 0 && Integer.compareUnsigned(len, n) > 0)
                    throw marshal("sequence length " + (len & 0xffffffffL) + " exceeds its bound " + n);
                n = len;
            }
            // Example: a length of 0x80000000 becomes a negative int here and is rejected before
            // any allocation.
            if (n < 0)
                throw marshal("length " + (n & 0xffffffffL) + " is too long");
            TypeCode et = tc.content_type();
            // Octet sequences and arrays are kept as byte[] rather than Object[] of Byte, and are
            // read in bulk.
            if (TypeCodeImpl.unalias(et).kind().value() == TCKind._tk_octet)
                return readOctets(in, n);
            // The initial capacity is capped at 4096 so a large announced length does not allocate
            // before elements are actually read.
            ArrayList<Object> l = new ArrayList<Object>(Math.min(n, 4096));
            for (int i = 0; i < n; i++)
                l.add(read(in, et));
            return l.toArray();
        }
        case TCKind._tk_value:
            // Value types need the CORBA 2.3 stream, which handles value headers, chunking and
            // indirection; a plain stream fails the cast and read_value reports it as MARSHAL.
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        case TCKind._tk_value_box:
            // The box's content is decoded by BoxHelper using the TypeCode's content type, since
            // no generated helper is known here.
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(new BoxHelper(tc));
        case TCKind._tk_abstract_interface:
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        default:
            throw marshal("no value of kind " + k + " can be read");
        }
    }

    /** Encodes value tree v of TypeCode tc onto out. */
    static void write(OutputStream out, TypeCode tc, Object v) throws BadKind, Bounds
    {
        // Mirror of read: each case expects exactly the Java type that read produces for that
        // kind, so a tree from read always writes back.
        tc = TypeCodeImpl.unalias(tc);
        int k = tc.kind().value();
        switch (k) {
        case TCKind._tk_null: case TCKind._tk_void: return;
        case TCKind._tk_short: out.write_short((Short) v); return;
        case TCKind._tk_ushort: out.write_ushort((Short) v); return;
        case TCKind._tk_long: out.write_long((Integer) v); return;
        case TCKind._tk_ulong: out.write_ulong((Integer) v); return;
        case TCKind._tk_longlong: out.write_longlong((Long) v); return;
        case TCKind._tk_ulonglong: out.write_ulonglong((Long) v); return;
        case TCKind._tk_float: out.write_float((Float) v); return;
        case TCKind._tk_double: out.write_double((Double) v); return;
        case TCKind._tk_boolean: out.write_boolean((Boolean) v); return;
        case TCKind._tk_char: out.write_char((Character) v); return;
        case TCKind._tk_wchar: out.write_wchar((Character) v); return;
        case TCKind._tk_octet: out.write_octet((Byte) v); return;
        case TCKind._tk_any: out.write_any((org.omg.CORBA.Any) v); return;
        case TCKind._tk_TypeCode: out.write_TypeCode((TypeCode) v); return;
        case TCKind._tk_Principal: out.write_Principal((Principal) v); return;
        case TCKind._tk_objref: out.write_Object((org.omg.CORBA.Object) v); return;
        case TCKind._tk_string: case TCKind._tk_wstring: {
            String s = (String) v;
            // Same bound rule as in read: 0 means unbounded, and longer strings are refused before
            // anything is written.
            if (tc.length() != 0 && Integer.compareUnsigned(s.length(), tc.length()) > 0)
                throw marshal("string of " + s.length() + " exceeds its bound " + tc.length());
            if (k == TCKind._tk_string)
                out.write_string(s);
            else
                out.write_wstring(s);
            return;
        }
        case TCKind._tk_fixed: writeFixed(out, (BigDecimal) v, tc.fixed_digits(), tc.fixed_scale()); return;
        case TCKind._tk_enum: {
            int e = (Integer) v;
            // The ordinal is range-checked again because an inserted tree may not have come from
            // read.
            if (e < 0 || e >= tc.member_count())
                throw marshal("enumerator " + e + " out of range");
            out.write_long(e);
            return;
        }
        case TCKind._tk_struct: case TCKind._tk_except: {
            Object[] a = (Object[]) v;
            int x = (k == TCKind._tk_except) ? 1 : 0;
            // The array must hold exactly the members, plus one slot for an exception's repository
            // id.
            if (a.length != tc.member_count() + x)
                throw marshal("member count " + a.length + " does not match the TypeCode");
            // The id written is the TypeCode's, not the one stored in slot 0 of the tree.
            if (x == 1)
                out.write_string(tc.id());
            for (int i = x; i < a.length; i++)
                write(out, tc.member_type(i - x), a[i]);
            return;
        }
        case TCKind._tk_union: {
            Object[] a = (Object[]) v;
            write(out, tc.discriminator_type(), a[0]);
            // The member is selected again from the stored discriminator rather than trusted from
            // the tree, so a tree whose discriminator selects no member writes only the
            // discriminator.
            int m = unionMember(tc, a[0]);
            if (m >= 0)
                write(out, tc.member_type(m), a[1]);
            return;
        }
        case TCKind._tk_sequence: case TCKind._tk_array: {
            // Both byte[] and Object[] trees are accepted; n is the element count either way.
            int n = (v instanceof byte[]) ? ((byte[]) v).length : ((Object[]) v).length;
            // Arrays must match their length exactly; sequences only need to stay within a
            // non-zero bound, and only sequences write their length.
            if (k == TCKind._tk_array ? n != tc.length()
                : tc.length() != 0 && Integer.compareUnsigned(n, tc.length()) > 0)
                throw marshal("length " + n + " does not fit length " + tc.length());
            if (k == TCKind._tk_sequence)
                out.write_ulong(n);
            if (v instanceof byte[]) {
                out.write_octet_array((byte[]) v, 0, n);
                return;
            }
            TypeCode et = tc.content_type();
            for (Object e : (Object[]) v)
                write(out, et, e);
            return;
        }
        case TCKind._tk_value:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v);
            return;
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v, new BoxHelper(tc));
            return;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(v);
            return;
        default:
            throw marshal("no value of kind " + k + " can be written");
        }
    }

    /** Index of the union member discriminator d selects, the default member, or -1 for none. */
    private static int unionMember(TypeCode tc, Object d) throws BadKind, Bounds
    {
        // The default member is skipped while matching labels, so an explicit label always wins;
        // the default index is returned otherwise, and it is -1 when the union has none.
        int n = tc.member_count();
        for (int i = 0; i < n; i++)
            if (i != tc.default_index() && d.equals(labelValue(tc.member_label(i))))
                return i;
        return tc.default_index();
    }

    private static byte[] readOctets(InputStream in, int n)
    {
        // Read in pieces so a corrupt length fails on the data rather than on the allocation.
        byte[] b = new byte[Math.min(n, 65536)];
        int done = 0;
        while (done < n) {
            // The buffer doubles only when full and never beyond n; example: n = 200000 reads
            // 65536, grows to 131072, reads 65536, then grows to 200000 and reads the last 68928.
            if (done == b.length)
                b = java.util.Arrays.copyOf(b, Math.min(n, b.length * 2));
            // Each pass fills the rest of the current buffer, so the loop ends exactly when done
            // reaches n; n = 0 returns an empty array without reading.
            int c = b.length - done;
            in.read_octet_array(b, done, c);
            done += c;
        }
        return b;
    }

    /** fixed: packed decimal digits, two a octet, the last half-octet the sign (0xD negative). */
    private static BigDecimal readFixed(InputStream in, int digits, int scale)
    {
        // digits/2 + 1 octets hold the digits plus the sign nibble; example: 5 digits need 3
        // octets, giving 6 nibbles, 5 for digits and the last for the sign.
        int octets = digits / 2 + 1;
        StringBuilder sb = new StringBuilder(octets * 2);
        int sign = 0;
        for (int i = 0; i < octets; i++) {
            int b = in.read_octet() & 0xff;
            int hi = b >> 4, lo = b & 0xf;
            // Every digit nibble must be 0 to 9; the low nibble of the last octet is the sign and
            // is checked separately.
            if (hi > 9 || (i < octets - 1 && lo > 9))
                throw marshal("bad fixed digit");
            sb.append((char) ('0' + hi));
            if (i < octets - 1)
                sb.append((char) ('0' + lo));
            else
                sign = lo;
        }
        if (sign != 0xc && sign != 0xd && sign != 0xf)
            throw marshal("bad fixed sign " + sign);
        BigInteger u = new BigInteger(sb.toString());
        // The scale is applied to the collected digits; example: digits 01230, sign 0xD, scale 2
        // gives -12.30.
        return new BigDecimal(sign == 0xd ? u.negate() : u, scale);
    }

    private static void writeFixed(OutputStream out, BigDecimal v, int digits, int scale)
    {
        String s;
        try {
            // The value is brought to the TypeCode's scale without rounding; 1.234 at scale 2
            // raises ArithmeticException, reported as DATA_CONVERSION.
            s = v.setScale(scale, RoundingMode.UNNECESSARY).unscaledValue().abs().toString();
        } catch (ArithmeticException e) {
            throw new DATA_CONVERSION("AnyImpl: " + v + " does not fit scale " + scale, 0,
                                      CompletionStatus.COMPLETED_NO);
        }
        int octets = digits / 2 + 1;
        if (s.length() > digits)
            throw new DATA_CONVERSION("AnyImpl: " + v + " has more than " + digits + " digits", 0,
                                      CompletionStatus.COMPLETED_NO);
        StringBuilder sb = new StringBuilder();
        // The digits are left-padded with zeros to octets*2 - 1, one less than the nibble count,
        // leaving room for the sign.
        for (int i = s.length(); i < octets * 2 - 1; i++)
            sb.append('0');
        sb.append(s);
        for (int i = 0; i < octets; i++) {
            int hi = sb.charAt(2 * i) - '0';
            // Example: -12.3 with digits 5 and scale 2 becomes 1230, padded to 01230, written as
            // 0x01, 0x23, 0x0D; a non-negative value ends in 0xC instead.
            int lo = (i < octets - 1) ? sb.charAt(2 * i + 1) - '0' : (v.signum() < 0 ? 0xd : 0xc);
            out.write_octet((byte) (hi << 4 | lo));
        }
    }

    /** Deep comparison of two value trees. */
    private static boolean same(Object a, Object b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // Structs, exceptions, unions and sequences are all Object[] trees, so they are compared
        // element by element in order.
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a, y = (Object[]) b;
            if (x.length != y.length)
                return false;
            for (int i = 0; i < x.length; i++)
                if (!same(x[i], y[i]))
                    return false;
            return true;
        }
        if (a instanceof byte[] && b instanceof byte[])
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof org.omg.CORBA.Any && b instanceof org.omg.CORBA.Any)
            return ((org.omg.CORBA.Any) a).equal((org.omg.CORBA.Any) b);
        if (a instanceof TypeCode && b instanceof TypeCode)
            return ((TypeCode) a).equal((TypeCode) b);
        // compareTo ignores scale, so 1.0 and 1.00 count as the same fixed value, unlike
        // BigDecimal.equals.
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        // Object references are compared by _is_equivalent rather than by Java identity.
        if (a instanceof org.omg.CORBA.Object && b instanceof org.omg.CORBA.Object)
            return ((org.omg.CORBA.Object) a)._is_equivalent((org.omg.CORBA.Object) b);
        return a.equals(b);
    }

    /**
     * Reads and writes the boxed content of a value box by its TypeCode, so the stream handles
     * the value header, chunking and indirection. A boxed object of a generated class is written
     * through its public field "value" (boxed primitives) or its Helper (boxed constructed types).
     */
    private static final class BoxHelper implements BoxedValueHelper
    {
        /**
         * The value box TypeCode; its content type drives both directions and its id is the box's
         * repository id.
         */
        private final TypeCode tc;

        BoxHelper(TypeCode tc)
        {
            this.tc = tc;
        }

        public Serializable read_value(InputStream in)
        {
            try {
                return (Serializable) read(in, tc.content_type());
            } catch (BadKind | Bounds e) {
                throw marshal(e.toString());
            }
        }

        public void write_value(OutputStream out, Serializable v)
        {
            try {
                TypeCode ct = tc.content_type();
                // Trees produced by read are plain types written directly against the content
                // type, so a box read by this Any writes back unchanged.
                if (v instanceof String || v instanceof Object[] || v instanceof byte[] || v instanceof Number
                    || v instanceof Boolean || v instanceof Character) {
                    write(out, ct, v);
                    return;
                }
                Class<?> c = v.getClass();
                try {
                    // For a generated box class, the boxed content is taken from its public field
                    // named value and written as that content type.
                    write(out, ct, c.getField("value").get(v));
                } catch (NoSuchFieldException e) {
                    // Without that field, the class's companion Helper, named by appending Helper
                    // and loaded through the same class loader, writes the object through its
                    // static write method.
                    Class.forName(c.getName() + "Helper", true, c.getClassLoader())
                         .getMethod("write", OutputStream.class, c).invoke(null, out, v);
                }
            } catch (BadKind | Bounds | ReflectiveOperationException e) {
                throw marshal("cannot write boxed " + v.getClass().getName() + ": " + e);
            }
        }

        public String get_id()
        {
            try {
                // The id is read from the box TypeCode so the stream can put the repository id in
                // the value header.
                return tc.id();
            } catch (BadKind e) {
                throw marshal(e.toString());
            }
        }
    }
}
