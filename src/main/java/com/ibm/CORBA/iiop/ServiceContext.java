/*
 * One entry of a GIOP service context list (IOP::ServiceContext): the context id and its
 * context_data octets, which are a CDR encapsulation for the standard contexts.
 */
package com.ibm.CORBA.iiop;

public interface ServiceContext {

    int getId();

    /** The context_data octets as received or to be sent (for most contexts an encapsulation). */
    byte[] getContextData();
}
