/*
 * The client side of one remote object reference as the ORB's plugins and PI Current see it: the
 * identity under which workload management and the per-thread target slot keep their state.
 */
package com.ibm.CORBA.iiop;

public interface ClientSubcontract {

    /** The IOR this reference was created from. */
    IOR marshal();
}
