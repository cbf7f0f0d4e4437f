/*
 * The ORB's TypeCode. One class serves every kind: the constructors take the parameters the
 * create_*_tc operations of an ORB take, check them as CORBA requires, and each TypeCode operation
 * answers for the kinds CORBA gives it and raises BadKind for the others and Bounds for a member
 * index out of range. The primitive TypeCodes are shared constants (get_primitive_tc).
 *
 * Recursion. A placeholder made by create_recursive_tc(id) (or by a stream meeting an indirection
 * to a TypeCode not finished yet) carries only a repository id; a recursive sequence made by
 * create_recursive_sequence_tc(bound, offset) carries only its offset. When an enclosing struct,
 * union, exception or value TypeCode is built, it registers itself with its ORB's TypeCodeFactory
 * and binds every placeholder with its id, and every recursive sequence whose offset reaches it,
 * among its members. Unbound placeholders look the id up in the TypeCodeFactory when first used.
 * From then on the placeholder answers as the enclosing TypeCode and the sequence's content type
 * is the enclosing TypeCode itself, so streams can marshal the cycle with an indirection.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * Fields a kind does not use keep their defaults: id and name empty, arrays and content null,
 * defaultIndex -1, offset 0. Helpers tell kinds apart by these: offset above 0 marks a recursive
 * sequence, and such a sequence with null content is still unbound.
 */
public class TypeCodeImpl extends TypeCode
{
    private static final long serialVersionUID = 0L;

    /** Kind of a placeholder made for a recursive TypeCode. */
    private static final int RECURSIVE = -1;

    private final int kind;
    /**
     * Null for the shared constants and when no ORB is passed; without an ORB that implements
     * TypeCodeFactory, nothing is registered and an unbound placeholder cannot be looked up.
     */
    private final transient org.omg.CORBA.ORB orb;
    private String id = "";
    private String name = "";
    private String[] memberNames;
    private TypeCode[] memberTypes;
    private Any[] labels;
    private short[] visibility;
    private TypeCode discriminator;
    /**
     * Stays -1 unless a union member has the default label.
     */
    private int defaultIndex = -1;
    /**
     * String or sequence bound (0 unbounded) or array length.
     */
    private int length;
    private TypeCode content;
    private short digits;
    private short scale;
    private short modifier;
    private TypeCode base;
    /** For a recursive sequence: the offset to its enclosing TypeCode; 0 otherwise. */
    private int offset;
    /** For a placeholder: the enclosing TypeCode it stands for, once known. */
    private TypeCodeImpl target;

    /**
     * Indexed by kind value; entries for kinds that need parameters stay null.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_wstring + 1];
    private static final TypeCodeImpl objectTC;
    private static final TypeCodeImpl valueBaseTC;

    static {
        for (int k = 0; k < primitives.length; k++)
            if (isSimple(k))
                primitives[k] = new TypeCodeImpl(k);
        // Built with no ORB, so these shared TypeCodes are never registered in any
        // TypeCodeFactory.
        objectTC = new TypeCodeImpl(null, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
        valueBaseTC = new TypeCodeImpl(null, TCKind._tk_value, "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase",
                                       org.omg.CORBA.VM_NONE.value, null, new ValueMember[0]);
    }

    // ------------------------------------------------------------------ constructors

    /** A TypeCode of a kind without parameters (tk_null ... tk_wchar; strings unbounded). */
    public TypeCodeImpl(int kind)
    {
        // Kinds that need parameters are refused here, so a TypeCode of such a kind always has its
        // parameters set.
        if (!isSimple(kind))
            throw badParam("kind " + kind + " needs parameters");
        this.kind = kind;
        this.orb = null;
    }

    /** struct or exception. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, StructMember[] members)
    {
        // The shared constructor accepts only tk_struct and tk_except here and checks the
        // repository id.
        this(orb, kind, id, name, TCKind._tk_struct, TCKind._tk_except);
        int n = (members == null) ? 0 : members.length;
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
        for (int i = 0; i < n; i++) {
            // Null names become empty strings, which checkNames lets repeat.
            memberNames[i] = nz(members[i].name);
            // checkMember refuses null, tk_null, tk_void and tk_except members; an unbound
            // placeholder is accepted.
            memberTypes[i] = checkMember(members[i].type);
        }
        checkNames();
        // Called last, once every member is set, so binding sees the complete member list.
        enclose();
    }

    /** union. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, TypeCode discriminatorType,
                        UnionMember[] members)
    {
        this(orb, kind, id, name, TCKind._tk_union, TCKind._tk_union);
        // Aliases are stripped before the kind check; a null discriminator gets -1 and fails with
        // OMG minor code 20.
        int dk = (discriminatorType == null) ? -1 : kindOf(unalias(discriminatorType));
        switch (dk) {
        case TCKind._tk_short: case TCKind._tk_long: case TCKind._tk_longlong: case TCKind._tk_ushort:
        case TCKind._tk_ulong: case TCKind._tk_ulonglong: case TCKind._tk_char: case TCKind._tk_wchar:
        case TCKind._tk_boolean: case TCKind._tk_enum:
            break;
        default:
            throw badParam("illegal union discriminator kind " + dk, 20);
        }
        // Stored as given, alias included, and returned that way by discriminator_type.
        discriminator = discriminatorType;
        int n = (members == null) ? 0 : members.length;
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
        labels = new Any[n];
        List<Object> seen = new ArrayList<Object>();
        for (int i = 0; i < n; i++) {
            memberNames[i] = nz(members[i].name);
            memberTypes[i] = checkMember(members[i].type);
            Any label = members[i].label;
            if (label == null)
                throw badParam("union member " + i + " has no label", 19);
            TypeCode lt = label.type();
            // A label of type octet marks the default member; a second one is refused with minor
            // code 18.
            if (lt.kind().value() == TCKind._tk_octet) {
                if (defaultIndex >= 0)
                    throw badParam("two default labels", 18);
                defaultIndex = i;
            } else {
                // Other labels must be equivalent to the discriminator type, so an aliased
                // discriminator still accepts labels of its underlying type.
                if (!lt.equivalent(discriminatorType))
                    throw badParam("label " + i + " does not match the discriminator type", 19);
                // Label values are compared with equals against every earlier non-default label,
                // so a repeated case value is refused.
                Object v = AnyImpl.labelValue(label);
                for (Object o : seen)
                    if (o.equals(v))
                        throw badParam("duplicate label " + v, 18);
                seen.add(v);
            }
            labels[i] = label;
        }
        // Names may repeat in a union only for consecutive members sharing one case.
        Map<String, Integer> last = new HashMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            // The map keeps the latest index per name: members a, a at 0 and 1 with equal types
            // pass, but a at 0 and again at 2 fails because the previous index is 0, not 1. Empty
            // names are never refused.
            Integer prev = last.put(memberNames[i], i);
            if (prev != null && !memberNames[i].isEmpty()
                && (prev != i - 1 || !memberTypes[prev].equal(memberTypes[i])))
                throw badParam("duplicate member name " + memberNames[i], 17);
        }
        enclose();
    }

    /** enum. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, String[] members)
    {
        this(orb, kind, id, name, TCKind._tk_enum, TCKind._tk_enum);
        int n = (members == null) ? 0 : members.length;
        memberNames = new String[n];
        for (int i = 0; i < n; i++)
            memberNames[i] = nz(members[i]);
        // No enclose(): an enum has no member types to bind and is not registered.
        checkNames();
    }

    /** alias or value box. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, TypeCode contentType)
    {
        // Only tk_alias and tk_value_box pass; neither registers itself or binds placeholders.
        this(orb, kind, id, name, TCKind._tk_alias, TCKind._tk_value_box);
        content = checkMember(contentType);
        if (kind == TCKind._tk_value_box) {
            // The boxed type is unaliased first, so an alias of a value type cannot be boxed
            // either.
            int ck = kindOf(unalias(content));
            if (ck == TCKind._tk_value || ck == TCKind._tk_value_box)
                throw new BAD_TYPECODE("a value box cannot box value type kind " + ck,
                                       OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
        }
    }

    /** objref, native or abstract interface. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name)
    {
        // The shared constructor lets tk_native through as well as tk_objref and
        // tk_abstract_interface.
        this(orb, kind, id, name, TCKind._tk_objref, TCKind._tk_abstract_interface);
    }

    /** bounded or unbounded string or wstring (bound 0 is unbounded; bounds are unsigned). */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound)
    {
        if (kind != TCKind._tk_string && kind != TCKind._tk_wstring)
            throw badParam("kind " + kind + " is not string or wstring");
        this.orb = orb;
        this.kind = kind;
        this.length = bound;
    }

    /** sequence (bound, 0 unbounded) or array (length); both unsigned. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound, TypeCode elementType)
    {
        if (kind != TCKind._tk_sequence && kind != TCKind._tk_array)
            throw badParam("kind " + kind + " is not sequence or array");
        // A sequence of bound 0 is unbounded, but an array must have a length.
        if (kind == TCKind._tk_array && bound == 0)
            throw badParam("array of length 0");
        this.orb = orb;
        this.kind = kind;
        this.length = bound;
        this.content = checkMember(elementType);
    }

    /** recursive sequence whose element type is the TypeCode offset levels out. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound, int offset)
    {
        if (kind != TCKind._tk_sequence)
            throw badParam("kind " + kind + " is not sequence");
        // Offset 1 names the TypeCode directly enclosing the sequence, 2 the one around that, and
        // so on.
        if (offset < 1)
            throw badParam("illegal offset " + offset);
        this.orb = orb;
        this.kind = kind;
        this.length = bound;
        // content stays null until bind() of the enclosing TypeCode at that depth sets it.
        this.offset = offset;
    }

    /** fixed. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, short digits, short scale)
    {
        if (kind != TCKind._tk_fixed)
            throw badParam("kind " + kind + " is not fixed");
        // Digits must be 1 to 31 and the scale no larger: fixed<5,2> passes, fixed<3,4> is
        // refused.
        if (digits < 1 || digits > 31 || scale > digits)
            throw badParam("illegal fixed<" + digits + "," + scale + ">");
        this.orb = orb;
        this.kind = kind;
        this.digits = digits;
        this.scale = scale;
    }

    /** value type; the concrete base is a tk_null TypeCode when there is none. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, short typeModifier,
                        TypeCode concreteBase, ValueMember[] members)
    {
        this(orb, kind, id, name, TCKind._tk_value, TCKind._tk_value);
        modifier = typeModifier;
        // A missing base becomes the shared tk_null TypeCode, which concrete_base_type turns back
        // into null.
        base = (concreteBase == null) ? primitives[TCKind._tk_null] : concreteBase;
        int bk = kindOf(base);
        // An unbound placeholder is allowed as the base; enclose() tries to bind it too.
        if (bk != TCKind._tk_null && bk != TCKind._tk_value && bk != RECURSIVE)
            throw new BAD_TYPECODE("concrete base of kind " + bk, OMGVMCID.value | 2,
                                   CompletionStatus.COMPLETED_NO);
        int n = (members == null) ? 0 : members.length;
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
        visibility = new short[n];
        for (int i = 0; i < n; i++) {
            memberNames[i] = nz(members[i].name);
            memberTypes[i] = checkMember(members[i].type);
            visibility[i] = members[i].access;
        }
        checkNames();
        // Binds placeholders and recursive sequences among the members and in the base.
        enclose();
    }

    /** placeholder for the recursive TypeCode with repository id id. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, String id)
    {
        // A placeholder is found only by its repository id, so it must have one (OMG minor code
        // 16).
        if (id == null || id.isEmpty())
            throw badParam("a recursive TypeCode needs a repository id", 16);
        this.orb = orb;
        this.kind = RECURSIVE;
        this.id = id;
    }

    /** Shared part of the constructors of kinds with a repository id and a name. */
    private TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, int low, int high)
    {
        // A kind is accepted when it is low, high or, when low is tk_objref, tk_native.
        if (kind != low && kind != high && !(low == TCKind._tk_objref && kind == TCKind._tk_native))
            throw badParam("kind " + kind + " does not take these parameters");
        this.orb = orb;
        this.kind = kind;
        this.id = nz(id);
        this.name = nz(name);
        // A non-empty id needs a colon after its first character: "IDL:M/S:1.0" passes, "abc" and
        // ":x" fail. An empty id is allowed.
        if (!this.id.isEmpty() && this.id.indexOf(':') <= 0)
            throw badParam("malformed repository id " + id, 16);
    }

    /**
     * Returns the shared TypeCode of a kind without parameters; tk_objref gives the TypeCode of
     * CORBA::Object (TC_Object) and tk_value that of CORBA::ValueBase (TC_ValueBase), the
     * predefined TypeCode constants of those kinds. Other kinds raise BAD_PARAM.
     */
    public static TypeCode get_primitive_tc(TCKind tcKind)
    {
        int k = tcKind.value();
        // tk_objref and tk_value are answered before the table, which has no entries for them.
        if (k == TCKind._tk_objref)
            return objectTC;
        if (k == TCKind._tk_value)
            return valueBaseTC;
        // The length check keeps kinds past tk_wstring from indexing outside the table.
        if (k < primitives.length && primitives[k] != null)
            return primitives[k];
        throw badParam("kind " + k + " is not primitive");
    }

    // ------------------------------------------------------------------ TypeCode operations

    public TCKind kind()
    {
        // A placeholder reports the kind of the TypeCode it stands for; one that cannot be
        // resolved raises BAD_TYPECODE from real().
        return TCKind.from_int(real().kind);
    }

    public String id() throws BadKind
    {
        TypeCodeImpl t = real();
        if (!t.hasId())
            throw new BadKind();
        return t.id;
    }

    public String name() throws BadKind
    {
        TypeCodeImpl t = real();
        if (!t.hasId())
            throw new BadKind();
        return t.name;
    }

    public int member_count() throws BadKind
    {
        // Enums count too, since their members have names without types.
        return real().members(true).memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = real().members(true);
        t.bounds(index);
        return t.memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds
    {
        // Enums are refused here since they have no member types; a placeholder member is handed
        // out as its enclosing TypeCode when that is known.
        TypeCodeImpl t = real().members(false);
        t.bounds(index);
        return resolved(t.memberTypes[index]);
    }

    public Any member_label(int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = real().only(TCKind._tk_union);
        t.bounds(index);
        return t.labels[index];
    }

    public TypeCode discriminator_type() throws BadKind
    {
        return real().only(TCKind._tk_union).discriminator;
    }

    public int default_index() throws BadKind
    {
        return real().only(TCKind._tk_union).defaultIndex;
    }

    public int length() throws BadKind
    {
        TypeCodeImpl t = real();
        switch (t.kind) {
        case TCKind._tk_string: case TCKind._tk_wstring: case TCKind._tk_sequence: case TCKind._tk_array:
            return t.length;
        default:
            throw new BadKind();
        }
    }

    public TypeCode content_type() throws BadKind
    {
        TypeCodeImpl t = real();
        switch (t.kind) {
        case TCKind._tk_sequence: case TCKind._tk_array: case TCKind._tk_alias: case TCKind._tk_value_box:
            // A recursive sequence not yet bound has no content type to give and raises
            // BAD_TYPECODE.
            if (t.content == null)
                throw incomplete("recursive sequence not inside its enclosing TypeCode");
            return resolved(t.content);
        default:
            throw new BadKind();
        }
    }

    public short fixed_digits() throws BadKind
    {
        return real().only(TCKind._tk_fixed).digits;
    }

    public short fixed_scale() throws BadKind
    {
        return real().only(TCKind._tk_fixed).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = real().only(TCKind._tk_value);
        t.bounds(index);
        return t.visibility[index];
    }

    public short type_modifier() throws BadKind
    {
        return real().only(TCKind._tk_value).modifier;
    }

    /** The concrete base value type, or a nil reference for a value with none. */
    public TypeCode concrete_base_type() throws BadKind
    {
        TypeCode base = resolved(real().only(TCKind._tk_value).base);
        return (base.kind().value() == TCKind._tk_null) ? null : base;
    }

    public boolean equal(TypeCode tc)
    {
        // Each top-level comparison starts with an empty set of pairs seen.
        return compare(this, tc, false, new HashSet<List<TypeCode>>());
    }

    public boolean equivalent(TypeCode tc)
    {
        return compare(this, tc, true, new HashSet<List<TypeCode>>());
    }

    public TypeCode get_compact_typecode()
    {
        return compact(this, new IdentityHashMap<TypeCode, TypeCode>());
    }

    // ------------------------------------------------------------------ recursion

    /** The TypeCode this one answers as: itself, or for a placeholder the enclosing TypeCode. */
    private TypeCodeImpl real()
    {
        if (kind != RECURSIVE)
            return this;
        if (target != null)
            return target;
        // Not bound by an enclosing TypeCode: the ORB's table answers, without binding, so a
        // placeholder still to be enclosed is bound to its own enclosing TypeCode later.
        TypeCodeImpl t = (orb instanceof TypeCodeFactory) ? ((TypeCodeFactory) orb).getTypeCode(id) : null;
        // No factory, or no TypeCode registered under the id, leaves the placeholder unusable and
        // raises BAD_TYPECODE.
        if (t == null)
            throw incomplete("recursive TypeCode " + id + " not inside its enclosing TypeCode");
        return t;
    }

    /** A bound placeholder is handed out as the TypeCode it stands for. */
    private static TypeCode resolved(TypeCode tc)
    {
        // Only placeholders change; every other TypeCode comes back as it is.
        if (tc instanceof TypeCodeImpl && ((TypeCodeImpl) tc).kind == RECURSIVE) {
            TypeCodeImpl p = (TypeCodeImpl) tc;
            try {
                return p.real();
            } catch (BAD_TYPECODE e) {
                // An unresolvable placeholder is returned as itself, so accessors can still hand
                // it out instead of failing.
                return p;
            }
        }
        return tc;
    }

    /** Registers this enclosing TypeCode and binds the recursive references among its members. */
    private void enclose()
    {
        // An empty id is never registered; a registration replaces any earlier TypeCode with the
        // same id.
        if (!id.isEmpty() && orb instanceof TypeCodeFactory)
            ((TypeCodeFactory) orb).setTypeCode(id, this);
        if (memberTypes != null)
            for (TypeCode m : memberTypes)
                bind(m, 1, new IdentityHashMap<TypeCode, Boolean>());
        if (base != null)
            bind(base, 1, new IdentityHashMap<TypeCode, Boolean>());
    }

    private void bind(TypeCode tc, int depth, IdentityHashMap<TypeCode, Boolean> seen)
    {
        // Foreign TypeCodes, this one and TypeCodes already visited are skipped, which stops the
        // walk on cycles.
        if (!(tc instanceof TypeCodeImpl) || tc == this || seen.put(tc, Boolean.TRUE) != null)
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == RECURSIVE) {
            // Only an unbound placeholder with this TypeCode's id is bound; one already bound by a
            // nested enclosing TypeCode keeps its target.
            if (t.target == null && t.id.equals(id))
                t.target = this;
            return;
        }
        if (t.offset > 0) {
            // Bound when its offset equals the depth: in struct S { sequence<S> } the sequence is
            // met at depth 1 with offset 1; in struct T { struct U { sequence<T> } } it has offset
            // 2 and is bound by T, not U.
            if (t.content == null && t.offset == depth)
                t.content = this;
            // A recursive sequence is not descended into, since once bound its content is an
            // enclosing TypeCode.
            return;
        }
        // Only content and member types are followed, each one level deeper.
        if (t.content != null)
            bind(t.content, depth + 1, seen);
        if (t.memberTypes != null)
            for (TypeCode m : t.memberTypes)
                bind(m, depth + 1, seen);
    }

    // ------------------------------------------------------------------ equality and compaction

    private static boolean compare(TypeCode a, TypeCode b, boolean equiv, Set<List<TypeCode>> seen)
    {
        // Null equals only null.
        if (a == null || b == null)
            return a == b;
        a = resolved(a);
        b = resolved(b);
        if (equiv) {
            // For equivalence, aliases are stripped on both sides before any other test.
            a = unalias(a);
            b = unalias(b);
        }
        if (a == b)
            return true;
        try {
            int k = a.kind().value();
            if (k != b.kind().value())
                return false;
            // The ordered pair a, b is what records that this comparison is already in progress.
            List<TypeCode> pair = new ArrayList<TypeCode>(2);
            pair.add(a);
            pair.add(b);
            // A pair met again while comparing is on a cycle: it is equal unless something else differs.
            if (!seen.add(pair))
                return true;
            if (hasId(k)) {
                String ia = a.id(), ib = b.id();
                // Equivalence with both ids non-empty is decided by the ids alone; equality needs
                // both id and name to match and then goes on to the parameters.
                if (equiv && !ia.isEmpty() && !ib.isEmpty())
                    return ia.equals(ib);
                if (!equiv && (!ia.equals(ib) || !a.name().equals(b.name())))
                    return false;
            }
            switch (k) {
            case TCKind._tk_string: case TCKind._tk_wstring:
                return a.length() == b.length();
            case TCKind._tk_sequence: case TCKind._tk_array:
                return a.length() == b.length() && compare(a.content_type(), b.content_type(), equiv, seen);
            case TCKind._tk_alias: case TCKind._tk_value_box:
                return compare(a.content_type(), b.content_type(), equiv, seen);
            case TCKind._tk_fixed:
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            case TCKind._tk_enum:
                return sameMembers(a, b, equiv, false, seen);
            case TCKind._tk_struct: case TCKind._tk_except:
                return sameMembers(a, b, equiv, true, seen);
            case TCKind._tk_union:
                if (a.default_index() != b.default_index()
                    || !compare(a.discriminator_type(), b.discriminator_type(), equiv, seen)
                    || !sameMembers(a, b, equiv, true, seen))
                    return false;
                // Labels are compared in member order with Any.equal.
                for (int i = 0; i < a.member_count(); i++)
                    if (!a.member_label(i).equal(b.member_label(i)))
                        return false;
                return true;
            case TCKind._tk_value:
                if (a.type_modifier() != b.type_modifier()
                    || !compare(a.concrete_base_type(), b.concrete_base_type(), equiv, seen)
                    || !sameMembers(a, b, equiv, true, seen))
                    return false;
                for (int i = 0; i < a.member_count(); i++)
                    if (a.member_visibility(i) != b.member_visibility(i))
                        return false;
                return true;
            // Kinds without further parameters (primitives, objref, native, abstract interface)
            // match once kind, and for equal() id and name, match.
            default:
                return true;
            }
        } catch (BadKind | Bounds e) {
            // An accessor refusing the kind or index means the two cannot match.
            return false;
        }
    }

    private static boolean sameMembers(TypeCode a, TypeCode b, boolean equiv, boolean types,
                                       Set<List<TypeCode>> seen) throws BadKind, Bounds
    {
        int n = a.member_count();
        if (n != b.member_count())
            return false;
        for (int i = 0; i < n; i++) {
            // Member names count only for equal(), never for equivalent().
            if (!equiv && !a.member_name(i).equals(b.member_name(i)))
                return false;
            // Enum members have no types, so types is false for them.
            if (types && !compare(a.member_type(i), b.member_type(i), equiv, seen))
                return false;
        }
        return true;
    }

    /** Copy of tc without names and member names; aliases stay, cycles are kept. */
    private TypeCode compact(TypeCode tc, IdentityHashMap<TypeCode, TypeCode> done)
    {
        tc = resolved(tc);
        // The map makes a TypeCode met twice compact to the same copy, and ends cycles.
        TypeCode c = done.get(tc);
        if (c != null)
            return c;
        // TypeCodes of other implementations are returned unchanged.
        if (!(tc instanceof TypeCodeImpl))
            return tc;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        // Placeholders, and kinds with no id, content or offset (primitives, strings, fixed), have
        // no names to remove and are returned as they are.
        if (t.kind == RECURSIVE || !t.hasId() && t.offset == 0 && t.content == null)
            return t;
        if (t.offset > 0)
            return new TypeCodeImpl(t.orb, t.kind, t.length, t.offset);
        if (!t.id.isEmpty() && t.memberTypes != null)
            done.put(t, new TypeCodeImpl(t.orb, t.id));
        // All-empty member names, used for enums.
        String[] blank = (t.memberNames == null) ? null : new String[t.memberNames.length];
        if (blank != null)
            java.util.Arrays.fill(blank, "");
        TypeCode[] types = null;
        if (t.memberTypes != null) {
            types = new TypeCode[t.memberTypes.length];
            for (int i = 0; i < types.length; i++)
                types[i] = compact(t.memberTypes[i], done);
        }
        TypeCode r;
        switch (t.kind) {
        case TCKind._tk_struct: case TCKind._tk_except: {
            StructMember[] m = new StructMember[types.length];
            for (int i = 0; i < m.length; i++)
                m[i] = new StructMember("", types[i], null);
            // The id is kept and the name emptied; building the copy registers it under t's id in
            // place of t.
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "", m);
            break;
        }
        case TCKind._tk_union: {
            UnionMember[] m = new UnionMember[types.length];
            for (int i = 0; i < m.length; i++)
                m[i] = new UnionMember("", t.labels[i], types[i], null);
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "", compact(t.discriminator, done), m);
            break;
        }
        case TCKind._tk_enum:
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "", blank);
            break;
        case TCKind._tk_value: {
            ValueMember[] m = new ValueMember[types.length];
            for (int i = 0; i < m.length; i++)
                m[i] = new ValueMember("", "", "", "", types[i], null, t.visibility[i]);
            // Visibility and type modifier are kept; the concrete base is compacted too.
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "", t.modifier, compact(t.base, done), m);
            break;
        }
        case TCKind._tk_alias: case TCKind._tk_value_box:
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "", compact(t.content, done));
            break;
        case TCKind._tk_sequence: case TCKind._tk_array:
            r = new TypeCodeImpl(t.orb, t.kind, t.length, compact(t.content, done));
            break;
        default:
            // Objref, native and abstract interface keep only their id.
            r = new TypeCodeImpl(t.orb, t.kind, t.id, "");
        }
        // Replaces the placeholder recorded above, if any, with the finished copy.
        done.put(t, r);
        return r;
    }

    // ------------------------------------------------------------------ helpers

    private static boolean isSimple(int k)
    {
        // tk_objref falls outside these ranges, so it has no table entry and get_primitive_tc
        // answers it with objectTC.
        return (k >= TCKind._tk_null && k <= TCKind._tk_Principal) || k == TCKind._tk_string
            || (k >= TCKind._tk_longlong && k <= TCKind._tk_wstring);
    }

    private boolean hasId()
    {
        return hasId(kind);
    }

    /** True for the kinds whose TypeCode has a repository id and a name. */
    public static boolean hasId(int k)
    {
        switch (k) {
        case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
        case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
        case TCKind._tk_native: case TCKind._tk_abstract_interface:
            return true;
        default:
            return false;
        }
    }

    /** This TypeCode if it has members (with types, unless enums are allowed), else BadKind. */
    private TypeCodeImpl members(boolean enumToo) throws BadKind
    {
        switch (kind) {
        case TCKind._tk_enum:
            // Enums have member names but no member types.
            if (!enumToo)
                throw new BadKind();
            return this;
        case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_except: case TCKind._tk_value:
            return this;
        default:
            throw new BadKind();
        }
    }

    private TypeCodeImpl only(int k) throws BadKind
    {
        // Callers apply this to real(), so a placeholder is checked as its enclosing TypeCode.
        if (kind != k)
            throw new BadKind();
        return this;
    }

    private void bounds(int index) throws Bounds
    {
        // memberNames has one entry per member, so it bounds labels and visibility as well.
        if (index < 0 || index >= memberNames.length)
            throw new Bounds();
    }

    /** Kind of tc, RECURSIVE for an unbound placeholder. */
    private static int kindOf(TypeCode tc)
    {
        // A bound placeholder falls through to kind(), which gives its target's kind.
        if (tc instanceof TypeCodeImpl && ((TypeCodeImpl) tc).kind == RECURSIVE
            && ((TypeCodeImpl) tc).target == null)
            return RECURSIVE;
        return tc.kind().value();
    }

    /** tc with its aliases stripped. */
    static TypeCode unalias(TypeCode tc)
    {
        try {
            // Follows chains of aliases; content_type hands out the enclosing TypeCode for a bound
            // placeholder.
            while (kindOf(tc) == TCKind._tk_alias)
                tc = tc.content_type();
        } catch (BadKind e) {
            // an alias always has a content type
        }
        // A placeholder passed in directly comes back as its target when that can be found.
        return resolved(tc);
    }

    private static TypeCode checkMember(TypeCode tc)
    {
        if (tc == null)
            throw badParam("null member TypeCode");
        int k = kindOf(tc);
        // RECURSIVE is not refused, so members may be unbound placeholders.
        if (k == TCKind._tk_null || k == TCKind._tk_void || k == TCKind._tk_except)
            throw new BAD_TYPECODE("illegal member kind " + k, OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
        return tc;
    }

    private void checkNames()
    {
        Set<String> names = new HashSet<String>();
        // Empty names are skipped, so blank names may repeat.
        for (String n : memberNames)
            if (!n.isEmpty() && !names.add(n))
                throw badParam("duplicate member name " + n, 17);
    }

    private static String nz(String s)
    {
        return (s == null) ? "" : s;
    }

    private static BAD_PARAM badParam(String msg)
    {
        return badParam(msg, 0);
    }

    private static BAD_PARAM badParam(String msg, int omgMinor)
    {
        // Minor 0 stays 0; any other minor code is combined with the OMG vendor id.
        return new BAD_PARAM("TypeCodeImpl: " + msg, omgMinor == 0 ? 0 : OMGVMCID.value | omgMinor,
                             CompletionStatus.COMPLETED_NO);
    }

    private static BAD_TYPECODE incomplete(String msg)
    {
        // Used for unresolved recursion, with OMG minor code 1.
        return new BAD_TYPECODE("TypeCodeImpl: " + msg, OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }
}
