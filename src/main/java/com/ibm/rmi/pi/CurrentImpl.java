/*
 * PICurrent: the slots portable interceptors allocate at ORB initialization, one set of values per
 * thread (an unset slot reads as an empty Any). It also keeps, per thread, the current target IOR
 * of each reference whose targets the workload-management plugin chooses.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

public class CurrentImpl extends LocalObject implements Current {

    private static final long serialVersionUID = 1L;

    private final org.omg.CORBA.ORB orb;
    private int slotCount;

    private final ThreadLocal<Any[]> slots = new ThreadLocal<Any[]>();
    private final ThreadLocal<Map<ClientSubcontract, IOR>> targets =
        new ThreadLocal<Map<ClientSubcontract, IOR>>() {
            protected Map<ClientSubcontract, IOR> initialValue() {
                return new WeakHashMap<ClientSubcontract, IOR>();
            }
        };

    public CurrentImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    /** Allocates a new slot (ORBInitInfo.allocate_slot_id). */
    synchronized int allocateSlot() {
        return slotCount++;
    }

    synchronized int getSlotCount() {
        return slotCount;
    }

    public Any get_slot(int id) throws InvalidSlot {
        return slot(orb, slots.get(), getSlotCount(), id);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        checkSlot(id, getSlotCount());
        Any[] s = slots.get();
        if (s == null || s.length <= id)
            slots.set(s = copySlots());
        s[id] = data;
    }

    /** A copy of this thread's slot values (the request scope of a request being sent). */
    Any[] copySlots() {
        Any[] s = slots.get();
        Any[] c = new Any[getSlotCount()];
        if (s != null)
            System.arraycopy(s, 0, c, 0, Math.min(s.length, c.length));
        return c;
    }

    /** Makes s this thread's slot values (null: none set) and returns the ones it had. */
    Any[] swapSlots(Any[] s) {
        Any[] old = slots.get();
        slots.set(s);
        return old;
    }

    /** InvalidSlot unless id is one of the count slots allocated; request infos use it too. */
    static void checkSlot(int id, int count) throws InvalidSlot {
        if (id < 0 || id >= count)
            throw new InvalidSlot("slot " + id + " was not allocated");
    }

    /** The value of slot id among slot values s (null: none set), an empty Any when unset. */
    static Any slot(org.omg.CORBA.ORB orb, Any[] s, int count, int id) throws InvalidSlot {
        checkSlot(id, count);
        Any v = s == null || id >= s.length ? null : s[id];
        return v != null ? v : orb.create_any();
    }

    /** This thread's current target of the reference, or null. */
    public IOR getIOR(ClientSubcontract delegate) {
        return targets.get().get(delegate);
    }

    /** Sets this thread's current target of the reference. */
    public void setIOR(ClientSubcontract delegate, IOR ior) {
        targets.get().put(delegate, ior);
    }
}
