/*
 * The ORB's plugin of the GIOP channel. Incoming messages are read and routed by the reading
 * thread in arrival order (LATE scheduling); a CloseConnection message is turned into a
 * CloseConnectionMessageException so the reader closes the connection. A message continued by
 * Fragment messages is held until its last Fragment has come and is then passed on as one whole
 * message, so its header can be parsed in one piece (GIOP 1.2 Fragments name their message by
 * request id; GIOP 1.1 ones continue the one message being fragmented). Requests, replies and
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
import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class GIOPChannelPluginImpl extends ORBChannelHelper implements GIOPChannelPlugin {

    private static final String CLASS = GIOPChannelPluginImpl.class.getName();

    private static final int GIOP_HDR_LEN = 12;
    private static final int MINOR_OFFSET = 5;
    private static final int FLAGS_OFFSET = 6;
    private static final int GIOP_TYPE_OFFSET = 7;
    private static final int SIZE_OFFSET = 8;
    private static final byte MORE_FRAGMENTS = 0x02;
    private static final byte CLOSE_CONNECTION = 5;
    private static final byte FRAGMENT = 7;
    /** GIOP 1.1 Fragments carry no request id. */
    private static final int GIOP11_KEY = -1;

    /**
     * @param args must hold the ORB under ORBChannelHelper.ORB
     */
    public GIOPChannelPluginImpl(Map args) {
        super(args);
    }

    public WsByteBuffer[] processIncomingMsg(GIOPConnectionContext conn, WsByteBuffer[] message)
        throws CloseConnectionMessageException {
        byte type = ByteBufferUtils.get(message, GIOP_TYPE_OFFSET);
        if (type == CLOSE_CONNECTION) {
            throw new CloseConnectionMessageException("GIOP CloseConnection received on " + conn);
        }
        byte flags = ByteBufferUtils.get(message, FLAGS_OFFSET);
        boolean more = (flags & MORE_FRAGMENTS) != 0;
        if (type != FRAGMENT && !more) {
            return message;
        }
        GIOPConnection gc = (GIOPConnection) conn;
        byte[] bytes = WsByteBufferUtils.asByteArray(message);
        boolean giop12 = bytes[MINOR_OFFSET] >= 2;
        // GIOP 1.2 headers of fragmentable messages start with the request id; 1.1 fragments
        // continue the one message being fragmented
        int key = giop12 ? GIOPHeader.readLong(bytes, GIOP_HDR_LEN, (flags & 1) != 0) : GIOP11_KEY;
        if (type != FRAGMENT) {
            gc.beginFragmented(key, bytes);
            return null;
        }
        ByteArrayOutputStream whole = gc.getFragmented(key);
        if (whole == null) {
            // no message waits for it: the ORB's Connection ignores it as orphaned
            return message;
        }
        int from = GIOP_HDR_LEN + (giop12 ? 4 : 0);
        whole.write(bytes, from, bytes.length - from);
        if (more) {
            return null;
        }
        gc.endFragmented(key);
        byte[] joined = whole.toByteArray();
        boolean little = (joined[FLAGS_OFFSET] & 1) != 0;
        joined[FLAGS_OFFSET] &= ~MORE_FRAGMENTS;
        GIOPHeader.writeLong(joined, SIZE_OFFSET, joined.length - GIOP_HDR_LEN, little);
        return new WsByteBuffer[] {WsByteBufferPoolManagerImpl.getRef().wrap(joined)};
    }

    public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
        return GIOPReadSchedulingPolicy.LATE;
    }

    public GIOPMessageContext processIncomingContext(GIOPConnectionContext conn, GIOPMessageContext msg) {
        return msg;
    }

    public void routeIncomingRequest(GIOPConnectionContext conn, GIOPMessageContext msg) {
        GIOPConnection gc = (GIOPConnection) conn;
        if (msg.isResponseExpected()) {
            gc.addAwaitingAnswer(((com.ibm.rmi.iiop.Message) msg.getMessage()).getRequestId());
        }
        gc.requestRoutingBegins();
        try {
            route(gc, msg);
        } finally {
            gc.requestRoutingEnds();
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

    /** Fragments are joined to their message before it is parsed, so none is asked for later. */
    public WsByteBuffer[] getNextFragment(GIOPConnectionContext conn, int timeout) {
        throw new UnsupportedOperationException("fragments are joined to their message as they arrive");
    }

    public void finishRequest(GIOPConnectionContext conn, int requestId) {
        ((GIOPConnection) conn).removeAwaitingReply(requestId);
    }

    public boolean isBusy(GIOPConnectionContext conn) {
        return ((GIOPConnection) conn).hasOutstandingWork();
    }
}
