/*
 * The ORB's part of the GIOP channel: the channel's reader and connection hand it every incoming
 * message, the parsed message context and the close of the connection; it routes requests and
 * replies into the ORB and answers questions on the connection's outstanding work.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;

public interface GIOPChannelPlugin {

    /**
     * First look at the bytes of one whole incoming message.
     * @return the message to parse and route, or null when nothing is to be routed
     * @throws CloseConnectionMessageException if the message is a GIOP CloseConnection
     */
    WsByteBuffer[] processIncomingMsg(GIOPConnectionContext conn, WsByteBuffer[] message)
        throws CloseConnectionMessageException;

    GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy();

    /** @return the context to route, or null to route nothing */
    GIOPMessageContext processIncomingContext(GIOPConnectionContext conn, GIOPMessageContext msg);

    void routeIncomingRequest(GIOPConnectionContext conn, GIOPMessageContext msg);

    void routeIncomingReply(GIOPConnectionContext conn, GIOPMessageContext msg);

    /** A reply to the request of that id could not be read: fail that call. */
    void routeErrorResponse(GIOPConnectionContext conn, int requestId, Exception reason);

    /** The connection has closed: fail what is still waiting on it. */
    void routeCloseConnection(GIOPConnectionContext conn, Exception reason);

    WsByteBuffer[] getNextFragment(GIOPConnectionContext conn, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    void finishRequest(GIOPConnectionContext conn, int requestId);

    boolean isBusy(GIOPConnectionContext conn);
}
