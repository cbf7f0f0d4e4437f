/*
 * The list of user-exception TypeCodes a dynamic request may raise. Items are added at the end,
 * addressed by index and removed with the later ones moving up; an index out of range raises
 * org.omg.CORBA.Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

public class ExceptionListImpl extends org.omg.CORBA.ExceptionList
{
    private final ArrayList<TypeCode> items = new ArrayList<TypeCode>();

    public int count()
    {
        return items.size();
    }

    public void add(TypeCode exc)
    {
        items.add(exc);
    }

    public TypeCode item(int index) throws Bounds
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
