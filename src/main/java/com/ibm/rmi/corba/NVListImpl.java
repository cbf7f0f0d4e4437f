/*
 * The ordered list of NamedValues that describes the arguments of a dynamic request. Items are
 * added at the end, addressed by index, and removed with the later ones moving up; an index out
 * of range raises org.omg.CORBA.Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;

public class NVListImpl extends org.omg.CORBA.NVList
{
    private final org.omg.CORBA.ORB orb;
    private final ArrayList<NamedValue> items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count)
    {
        this.orb = orb;
        this.items = new ArrayList<NamedValue>(Math.max(0, Math.min(count, 1024)));
    }

    public int count()
    {
        return items.size();
    }

    public NamedValue add(int flags)
    {
        return add_value("", null, flags);
    }

    public NamedValue add_item(String item_name, int flags)
    {
        return add_value(item_name, null, flags);
    }

    public NamedValue add_value(String item_name, Any val, int flags)
    {
        NamedValue nv = new NamedValueImpl(orb, item_name, val, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds
    {
        check(items, index);
        return items.get(index);
    }

    public void remove(int index) throws Bounds
    {
        check(items, index);
        items.remove(index);
    }

    /** Raises Bounds unless index addresses an item of the list; the other lists use it too. */
    static void check(List<?> items, int index) throws Bounds
    {
        if (index < 0 || index >= items.size())
            throw new Bounds("index " + index + " not in [0," + items.size() + ")");
    }
}
