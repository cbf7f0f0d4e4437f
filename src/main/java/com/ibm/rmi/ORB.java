/*
 * Base of the ORB classes: the restricted singleton ORB and the full ORB both extend it. It holds
 * the factories both share -- TypeCodes, Anys, the DII lists, encoder streams -- each a call to the
 * class that does the work (TypeCodeImpl, AnyImpl, the list classes, the encoder streams) bound to
 * this ORB, and declares the operations every ORB of this implementation answers.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.ContextListImpl;
import com.ibm.rmi.corba.EnvironmentImpl;
import com.ibm.rmi.corba.ExceptionListImpl;
import com.ibm.rmi.corba.GIOPVersionProvider;
import com.ibm.rmi.corba.NVListImpl;
import com.ibm.rmi.corba.NamedValueImpl;
import com.ibm.rmi.corba.TypeCodeFactory;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.Message;

import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

public abstract class ORB extends org.omg.CORBA_2_3.ORB
    implements TypeCodeFactory, GIOPVersionProvider {

    /** Repository id -> TypeCode, for resolving recursive TypeCodes built by this ORB. */
    private final Hashtable typeCodeMap = new Hashtable();

    /** Whether the hosting server's channel framework carries this ORB's connections. */
    private volatile boolean useCFW = false;

    // ---- operations every ORB of this implementation answers ----

    public abstract ClientGIOP getClientGIOP();

    public abstract BufferPool getBufferPool();

    public abstract int getFragmentSize();

    /** Highest GIOP minor version this ORB speaks. */
    public byte getMaxGIOPMinor() {
        return Message.HighestGIOPMinor;
    }

    public boolean useChannelFramework() {
        return useCFW;
    }

    /** Called by a hosting server, before use, to route connections through its channel framework. */
    public void setToUseChannelFramework() {
        useCFW = true;
    }

    // ---- recursive TypeCode table ----

    public void setTypeCode(String repID, TypeCodeImpl tc) {
        typeCodeMap.put(repID, tc);
    }

    public TypeCodeImpl getTypeCode(String repID) {
        return repID == null ? null : (TypeCodeImpl) typeCodeMap.get(repID);
    }

    // ---- streams ----

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return newOutputStream();
    }

    public CDRInputStream newInputStream(byte[] buf, int size) {
        return new EncoderInputStream(this, buf, size);
    }

    public CDROutputStream newOutputStream() {
        return new EncoderOutputStream(this);
    }

    // ---- TypeCodes ----

    public TypeCode get_primitive_tc(TCKind tcKind) {
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType,
                                    UnionMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminatorType, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode originalType) {
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, originalType);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc(int bound) {
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode elementType) {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, elementType);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    public TypeCode create_array_tc(int length, TypeCode elementType) {
        return new TypeCodeImpl(this, TCKind._tk_array, length, elementType);
    }

    public TypeCode create_native_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    public TypeCode create_abstract_interface_tc(String id, String name) {
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    public TypeCode create_fixed_tc(short digits, short scale) {
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    public TypeCode create_value_tc(String id, String name, short typeModifier,
                                    TypeCode concreteBase, ValueMember[] members) {
        return new TypeCodeImpl(this, TCKind._tk_value, id, name, typeModifier, concreteBase,
                                members);
    }

    public TypeCode create_recursive_tc(String id) {
        return new TypeCodeImpl(this, id);
    }

    public TypeCode create_value_box_tc(String id, String name, TypeCode boxedType) {
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxedType);
    }

    // ---- Anys and DII lists ----

    public Any create_any() {
        return new AnyImpl(this);
    }

    public org.omg.CORBA.NVList create_list(int count) {
        return new NVListImpl(this, count);
    }

    public org.omg.CORBA.NamedValue create_named_value(String name, Any value, int flags) {
        return new NamedValueImpl(this, name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        return new ExceptionListImpl();
    }

    public org.omg.CORBA.ContextList create_context_list() {
        return new ContextListImpl(this);
    }

    public org.omg.CORBA.Environment create_environment() {
        return new EnvironmentImpl();
    }
}
