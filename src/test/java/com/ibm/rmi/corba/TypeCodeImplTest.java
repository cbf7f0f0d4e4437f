/*
 * Builds TypeCodes through the singleton ORB and checks them against CORBA's rules: what each
 * create_*_tc factory returns, which accessors throw BadKind or Bounds, which bad inputs raise
 * BAD_PARAM or BAD_TYPECODE, how equal, equivalent and compact forms differ, and how recursive
 * placeholders resolve. The singleton class is chosen by a system property in init before
 * ORB.init, and the tLong and tStr primitives made there are reused throughout. The assertSame
 * checks show that member and content types keep the instances passed in.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

class TypeCodeImplTest {
    static ORB orb;
    static TypeCode tLong, tStr;

    @BeforeAll
    static void init() {
        // Must be set before the no-argument ORB.init, which reads it to pick the singleton class.
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        orb = ORB.init();
        tLong = orb.get_primitive_tc(TCKind.tk_long);
        tStr = orb.get_primitive_tc(TCKind.tk_string);
    }

    /**
     * The IDL type_def is left null, so only the name and TypeCode matter.
     */
    static StructMember sm(String n, TypeCode t) { return new StructMember(n, t, null); }

    /**
     * Wraps an int as a union case label.
     */
    static Any label(int v) {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    /** Job 1: the singleton ORB builds TypeCodes that answer as CORBA defines. */
    @Test
    void singletonBuildsTypeCodes() throws Exception {
        assertTrue(orb instanceof ORBSingleton);
        TypeCode st = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {sm("x", tLong), sm("s", tStr)});
        assertEquals(TCKind.tk_struct, st.kind());
        assertEquals("IDL:P:1.0", st.id());
        assertEquals(2, st.member_count());
        assertEquals("s", st.member_name(1));
        assertSame(tStr, st.member_type(1));

        Any dflt = orb.create_any();
        dflt.insert_octet((byte) 0);
        TypeCode un = orb.create_union_tc("IDL:U:1.0", "U", tLong,
            new UnionMember[] {new UnionMember("a", label(1), tStr, null), new UnionMember("d", dflt, tLong, null)});
        // The octet 0 label marks the second member as the default case, so default_index is 1.
        assertEquals(1, un.default_index());
        assertSame(tLong, un.discriminator_type());
        assertEquals(1, un.member_label(0).extract_long());

        assertEquals(5, orb.create_sequence_tc(5, tLong).length());
        assertSame(tLong, orb.create_array_tc(3, tLong).content_type());
        assertEquals(7, orb.create_wstring_tc(7).length());
        TypeCode fx = orb.create_fixed_tc((short) 9, (short) 2);
        assertEquals(9, fx.fixed_digits());
        assertEquals(2, fx.fixed_scale());
        assertEquals("B", orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A", "B"}).member_name(1));
        assertSame(tLong, orb.create_alias_tc("IDL:A:1.0", "A", tLong).content_type());
        assertEquals(TCKind.tk_objref, orb.create_interface_tc("IDL:I:1.0", "I").kind());
        assertEquals(TCKind.tk_abstract_interface, orb.create_abstract_interface_tc("IDL:AI:1.0", "AI").kind());
        assertEquals(TCKind.tk_except, orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[0]).kind());
        assertSame(tStr, orb.create_value_box_tc("IDL:B:1.0", "B", tStr).content_type());

        org.omg.CORBA_2_3.ORB o23 = (org.omg.CORBA_2_3.ORB) orb;
        TypeCode v = o23.create_value_tc("IDL:V:1.0", "V", org.omg.CORBA.VM_TRUNCATABLE.value, null,
            new ValueMember[] {new ValueMember("m", "", "", "", tLong, null, org.omg.CORBA.PUBLIC_MEMBER.value)});
        assertEquals(org.omg.CORBA.VM_TRUNCATABLE.value, v.type_modifier());
        assertEquals(org.omg.CORBA.PUBLIC_MEMBER.value, v.member_visibility(0));
        assertEquals(null, v.concrete_base_type());

        assertNotNull(orb.create_list(2));
        // The flags value 3 comes back unchanged.
        assertEquals(3, orb.create_named_value("n", orb.create_any(), 3).flags());
        assertNotNull(orb.create_exception_list());
        assertNotNull(orb.create_context_list());
        assertNotNull(orb.create_environment());
    }

    @Test
    void badKindAndBounds() {
        TypeCode st = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {sm("x", tLong)});
        TypeCode en = orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A"});
        // A primitive long has no repository id or members, so these accessors throw BadKind.
        assertThrows(BadKind.class, () -> tLong.id());
        assertThrows(BadKind.class, () -> tLong.member_count());
        assertThrows(BadKind.class, () -> st.length());
        assertThrows(BadKind.class, () -> st.discriminator_type());
        assertThrows(BadKind.class, () -> en.member_type(0));
        // The struct has one member, so index 1 and index -1 are both out of Bounds.
        assertThrows(Bounds.class, () -> st.member_name(1));
        assertThrows(Bounds.class, () -> st.member_type(-1));
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(TCKind.tk_struct));
        // A sequence of void is rejected as BAD_TYPECODE.
        assertThrows(BAD_TYPECODE.class, () -> orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_void)));
        // A string discriminator is not allowed for a union and gives BAD_PARAM, as do duplicate
        // label values and duplicate member names.
        assertThrows(BAD_PARAM.class, () -> orb.create_union_tc("IDL:U:1.0", "U", tStr, new UnionMember[0]));
        assertThrows(BAD_PARAM.class, () -> orb.create_union_tc("IDL:U:1.0", "U", tLong, new UnionMember[] {
            new UnionMember("a", label(1), tLong, null), new UnionMember("b", label(1), tLong, null)}));
        assertThrows(BAD_PARAM.class, () -> orb.create_struct_tc("IDL:P:1.0", "P",
            new StructMember[] {sm("x", tLong), sm("x", tStr)}));
    }

    @Test
    void equalEquivalentAndCompact() throws Exception {
        TypeCode a = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {sm("x", tLong)});
        TypeCode b = orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {sm("x", tLong)});
        TypeCode renamed = orb.create_struct_tc("IDL:P:1.0", "Q", new StructMember[] {sm("y", tLong)});
        TypeCode noId = orb.create_struct_tc("", "", new StructMember[] {sm("", orb.create_alias_tc("IDL:L:1.0", "L", tLong))});
        assertTrue(a.equal(b));
        assertFalse(a.equal(renamed));
        // equal compares names too, while equivalent ignores names and sees through the alias of
        // long.
        assertTrue(a.equivalent(renamed));
        assertTrue(a.equivalent(noId));
        // noId differs in its id, names and alias member, so equal fails while equivalent still
        // holds.
        assertFalse(a.equal(noId));
        assertFalse(orb.create_string_tc(3).equal(orb.create_string_tc(4)));
        // A bound of 0 means an unbounded string, the same as the primitive string TypeCode.
        assertTrue(orb.create_string_tc(0).equal(tStr));

        // The compact form drops the type and member names but keeps the repository id.
        TypeCode c = renamed.get_compact_typecode();
        assertEquals("", c.name());
        assertEquals("", c.member_name(0));
        assertEquals("IDL:P:1.0", c.id());
        assertTrue(c.equivalent(renamed));
        // Compacting an alias keeps it as an alias and only strips its name.
        TypeCode al = orb.create_alias_tc("IDL:L:1.0", "L", tLong).get_compact_typecode();
        assertEquals(TCKind.tk_alias, al.kind());
        assertEquals("", al.name());
    }

    @Test
    void recursiveTypeCodesResolve() throws Exception {
        TypeCode rec = orb.create_recursive_tc("IDL:Node:1.0");
        // A placeholder never placed inside a struct with its id stays unresolved, and asking for
        // its kind raises BAD_TYPECODE.
        assertThrows(BAD_TYPECODE.class, () -> orb.create_recursive_tc("IDL:Nowhere:1.0").kind());
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node",
            new StructMember[] {sm("v", tLong), sm("kids", orb.create_sequence_tc(0, rec))});
        // Once the struct with id IDL:Node:1.0 is built, the placeholder resolves to that struct,
        // so the sequence's content type is the very same instance.
        assertSame(node, node.member_type(1).content_type());
        assertEquals(TCKind.tk_struct, rec.kind());
        assertEquals("Node", rec.name());

        TypeCode list = orb.create_struct_tc("IDL:List:1.0", "List",
            new StructMember[] {sm("v", tLong), sm("next", orb.create_recursive_sequence_tc(1, 1))});
        assertSame(list, list.member_type(1).content_type());
        // With bound 1 and offset 1, the sequence refers to the struct one level up, so its
        // content type is list itself.
        assertEquals(1, list.member_type(1).length());

        TypeCode other = orb.create_struct_tc("IDL:Node:1.0", "Node",
            new StructMember[] {sm("v", tLong), sm("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")))});
        // Two separately built recursive structs with the same ids and layout compare equal.
        assertTrue(node.equal(other));
        TypeCode c = node.get_compact_typecode();
        assertSame(c, c.member_type(1).content_type());
        assertTrue(c.equivalent(node));
        // The compact copy stays recursive onto itself and is equivalent to node, but not equal
        // because its names are gone.
        assertFalse(c.equal(node));
    }
}
