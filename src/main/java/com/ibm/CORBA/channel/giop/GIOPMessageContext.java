/*
 * One GIOP message on the channel path: the parsed message, its bytes and what routing needs to
 * know of it.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public interface GIOPMessageContext {

    /** @return the parsed message (a com.ibm.rmi.iiop.Message) */
    Object getMessage();

    /** @return the GIOP message type octet */
    int getType();

    boolean isResponseExpected();

    boolean isFragmentToFollow();

    /** @return the service context list of a Request or Reply, else null */
    Object getServiceContexts();

    /** @return an object equal for all messages of one request on one connection */
    Object getRequestIdToken();

    /** @return the peer's SendingContextRunTime context data, or null */
    WsByteBuffer[] getSendingContextBytes();
}
