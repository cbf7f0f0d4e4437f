/*
 * A reply as the client delegate sees it: the reply status (normal, user exception, system
 * exception, location forward), the reply service contexts, and the stream the stub reads the
 * results from.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

public interface ClientResponse {

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    /** The user exception of the reply as its repository id and the stream holding it. */
    ApplicationException getUserException();

    boolean isLocationForward();

    IOR getForwardedIOR();

    /** The reply service context with this id, or null. */
    ServiceContext getServiceContext(int id);

    /** The reply service contexts; never null. */
    ServiceContext[] getServiceContextList();

    byte getGIOPMajor();

    byte getGIOPMinor();

    String peekUserExceptionId();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
