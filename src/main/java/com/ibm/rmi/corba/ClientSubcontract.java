/*
 * Base of the client-side delegates of remote object references: a CORBA 2.3 portable Delegate
 * that can give back the IOR it was created from, which the ORB uses to turn a reference back into
 * an IOR (object_to_string, location forwards, equivalence).
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {

    /** The IOR this reference was created from. */
    public abstract IOR marshal();
}
