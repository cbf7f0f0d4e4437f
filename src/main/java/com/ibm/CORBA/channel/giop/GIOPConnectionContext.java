/*
 * A GIOP connection on the channel path as the ORB's Connection and output streams see it: a TCP
 * connection context whose read and write interfaces are the GIOP message reader and writer, the
 * negotiated connection state, and the writing of whole GIOP messages.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

public interface GIOPConnectionContext extends TCPConnectionContext {

    GIOPConnectionInfo getGIOPConnectionInfo();

    /** The ORB is done with the request of that id on this connection. */
    void finishRequest(int requestId);

    /** Writes one whole message, blocking until it is sent. */
    void writeMessage(CallLink link, GIOPMessageContext message, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Writes one whole message; returns the virtual connection when it was sent at once, or null
     * when the callback will be told later.
     */
    VirtualConnection writeMessage(CallLink link, GIOPMessageContext message, GIOPWriteCompletedCallback callback,
                                   boolean forceQueue, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;
}
