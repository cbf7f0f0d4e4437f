/*
 * The IDL struct CORBA::ValueDef::FullValueDescription (CORBA 2.3 Interface Repository): the full
 * description of a value type, as a partner's code base returns it.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
    public String name;
    public String id;
    public boolean is_abstract;
    public boolean is_custom;
    public String defined_in;
    public String version;
    public org.omg.CORBA.OperationDescription[] operations;
    public org.omg.CORBA.AttributeDescription[] attributes;
    public org.omg.CORBA.ValueMember[] members;
    public org.omg.CORBA.Initializer[] initializers;
    public String[] supported_interfaces;
    public String[] abstract_base_values;
    public boolean is_truncatable;
    public String base_value;
    public org.omg.CORBA.TypeCode type;
}
