/*
 * Workload-management plugin: when a hosting server hands one to the ORB, it steers each remote
 * reference it accepts among the targets of a cluster. The client delegate asks it to accept the
 * reference, to choose the target of each new request, to pick another target after a failure,
 * and tells it when a call completes.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

public interface WLMPlugin extends Plugin {

    /**
     * Returns true when the plugin takes over target selection for this reference.
     */
    boolean initialize(ClientSubcontract delegate, IOR ior);

    /**
     * The call made on target has completed (normally or with a user exception).
     */
    void postInvoke(ClientSubcontract delegate, IOR target);

    /**
     * The call made on target failed with ex; returns the next target to retry on, or null to
     * give up and let ex propagate.
     */
    IOR handleRemoteException(ClientSubcontract delegate, IOR target, SystemException ex);

    /**
     * Chooses the target of a new request, starting from the given one.
     */
    IOR getNextTarget(ClientSubcontract delegate, IOR current);
}
