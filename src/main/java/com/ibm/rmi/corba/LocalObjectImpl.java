/*
 * Base of the ORB's locality-constrained objects (the Codec and its factory). It is an
 * org.omg.CORBA.LocalObject that remembers the ORB it was made by, so _orb() answers it; made
 * without an ORB, _orb() behaves as LocalObject's does.
 */
package com.ibm.rmi.corba;

public class LocalObjectImpl extends org.omg.CORBA.LocalObject
{
    /** The ORB that created this object, or null if none was given. */
    private final transient org.omg.CORBA.ORB orb;

    public LocalObjectImpl()
    {
        this.orb = null;
    }

    public LocalObjectImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB _orb()
    {
        return (orb != null) ? orb : super._orb();
    }
}
