/*
 * The ORB's plugin of the GIOP channel. Incoming messages are read and routed by the reading
 * thread in arrival order (LATE scheduling); a CloseConnection message is turned into a
 * CloseConnectionMessageException so the reader closes the connection. Requests, replies and
 * every other message are handed to the ORB's Connection.processInput through the ORB channel
 * helper's input handlers. Because the ORB's Connection leaves the failing of outstanding calls
 * to the channel on this path, the plugin fails every call still waiting on a connection when
 * that connection closes, and a single call whose reply could not be read.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class GIOPChannelPluginImpl extends ORBChannelHelper implements GIOPChannelPlugin {

    private static final String CLASS = GIOPChannelPluginImpl.class.getName();

    private static final int GIOP_TYPE_OFFSET = 7;
    private static final byte CLOSE_CONNECTION = 5;

    /**
     * @param args must hold the ORB under ORBChannelHelper.ORB
     */
    public GIOPChannelPluginImpl(Map args) {
        super(args);
    }

    public WsByteBuffer[] processIncomingMsg(GIOPConnectionContext conn, WsByteBuffer[] message)
        throws CloseConnectionMessageException {
        if (ByteBufferUtils.get(message, GIOP_TYPE_OFFSET) == CLOSE_CONNECTION) {
            throw new CloseConnectionMessageException("GIOP CloseConnection received on " + conn);
        }
        return message;
    }

    public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
        return GIOPReadSchedulingPolicy.LATE;
    }

    public GIOPMessageContext processIncomingContext(GIOPConnectionContext conn, GIOPMessageContext msg) {
        return msg;
    }

    public void routeIncomingRequest(GIOPConnectionContext conn, GIOPMessageContext msg) {
        GIOPConnection gc = (GIOPConnection) conn;
        gc.requestServiceBegins();
        try {
            route(gc, msg);
        } finally {
            gc.requestServiceEnds();
        }
    }

    public void routeIncomingReply(GIOPConnectionContext conn, GIOPMessageContext msg) {
        GIOPConnection gc = (GIOPConnection) conn;
        int type = msg.getType();
        if (type == 1 || type == 4) {
            gc.removeAwaitingReply(((com.ibm.rmi.iiop.Message) msg.getMessage()).getRequestId());
        }
        route(gc, msg);
    }

    private void route(GIOPConnection gc, GIOPMessageContext msg) {
        try {
            processCall(gc.getConnection(), gc, msg);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            INTERNAL internal = new INTERNAL("cannot route " + msg + ": " + e, 0, CompletionStatus.COMPLETED_NO);
            internal.initCause(e);
            throw internal;
        }
    }

    public void routeErrorResponse(GIOPConnectionContext conn, int requestId, Exception reason) {
        GIOPConnection gc = (GIOPConnection) conn;
        gc.removeAwaitingReply(requestId);
        failCall(gc, requestId, reason);
    }

    public void routeCloseConnection(GIOPConnectionContext conn, Exception reason) {
        GIOPConnection gc = (GIOPConnection) conn;
        Exception why = reason != null ? reason : new IOException("connection closed");
        for (Integer id : gc.takeAwaitingReplies()) {
            failCall(gc, id, why);
        }
    }

    private static void failCall(GIOPConnection gc, int requestId, Exception reason) {
        try {
            gc.getConnection().notifyErrorResponse(requestId, reason);
        } catch (RuntimeException e) {
            // the call is no longer waiting (it timed out or was answered meanwhile)
            Trc.info("no call waiting for reqId=", Trc.str(requestId), CLASS, "failCall");
        }
    }

    /** Fragments reach the ORB like any other message, through Connection.processInput. */
    public WsByteBuffer[] getNextFragment(GIOPConnectionContext conn, int timeout) {
        throw new UnsupportedOperationException("fragments are delivered to the ORB's Connection as they arrive");
    }

    public void finishRequest(GIOPConnectionContext conn, int requestId) {
        ((GIOPConnection) conn).removeAwaitingReply(requestId);
    }

    public boolean isBusy(GIOPConnectionContext conn) {
        return ((GIOPConnection) conn).hasOutstandingWork();
    }
}
