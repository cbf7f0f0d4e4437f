/*
 * A small stand-in for the hosting server's workload-management plugin of the ORB. It manages
 * every reference it is asked to, keeps the reference's own target (there is no cluster to
 * choose from), gives up after a failure (no other target), and counts completed calls.
 */
package com.ibm.ws.orbplugin;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.WLMPlugin;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.SystemException;

public class SimpleWLMPlugin implements WLMPlugin {

    private final AtomicInteger completed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    public boolean initialize(ClientSubcontract delegate, IOR ior) {
        return true;
    }

    public void postInvoke(ClientSubcontract delegate, IOR target) {
        completed.incrementAndGet();
    }

    public IOR handleRemoteException(ClientSubcontract delegate, IOR target, SystemException ex) {
        failed.incrementAndGet();
        return null;
    }

    public IOR getNextTarget(ClientSubcontract delegate, IOR current) {
        return current != null ? current : delegate.marshal();
    }

    public int getCompletedCount() {
        return completed.get();
    }

    public int getFailedCount() {
        return failed.get();
    }
}
