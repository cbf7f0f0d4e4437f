/*
 * A small stand-in for the hosting server's workload-management plugin of the ORB. It manages
 * every reference it is asked to, keeps the reference's own target (there is no cluster to
 * choose from) and gives up after a failure (no other target).
 */
package com.ibm.ws.orbplugin;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.WLMPlugin;

import org.omg.CORBA.SystemException;

public class SimpleWLMPlugin implements WLMPlugin {

    public boolean initialize(ClientSubcontract delegate, IOR ior) {
        return true;
    }

    public void postInvoke(ClientSubcontract delegate, IOR target) {
    }

    public IOR handleRemoteException(ClientSubcontract delegate, IOR target, SystemException ex) {
        return null;
    }

    public IOR getNextTarget(ClientSubcontract delegate, IOR current) {
        return current != null ? current : delegate.marshal();
    }
}
