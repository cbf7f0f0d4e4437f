/*
 * The list of context property names a dynamic request sends. Items are added at the end,
 * addressed by index and removed with the later ones moving up; an index out of range raises
 * org.omg.CORBA.Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;

public class ContextListImpl extends org.omg.CORBA.ContextList
{
    private final ArrayList<String> items = new ArrayList<String>();

    /** The list needs nothing of the ORB that makes it. */
    public ContextListImpl(org.omg.CORBA.ORB orb)
    {
    }

    public int count()
    {
        return items.size();
    }

    public void add(String ctx)
    {
        items.add(ctx);
    }

    public String item(int index) throws Bounds
    {
        NVListImpl.check(items, index);
        return items.get(index);
    }

    public void remove(int index) throws Bounds
    {
        NVListImpl.check(items, index);
        items.remove(index);
    }
}
