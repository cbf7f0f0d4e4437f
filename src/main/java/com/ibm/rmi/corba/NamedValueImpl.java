/*
 * A named value of the dynamic invocation interface: an argument or result name, its Any and its
 * flags (ARG_IN, ARG_OUT, ARG_INOUT or 0), fixed when it is made.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;

public class NamedValueImpl extends org.omg.CORBA.NamedValue
{
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags)
    {
        this.name = (name == null) ? "" : name;
        this.value = (value == null) ? orb.create_any() : value;
        this.flags = flags;
    }

    public String name()
    {
        return name;
    }

    public Any value()
    {
        return value;
    }

    public int flags()
    {
        return flags;
    }
}
