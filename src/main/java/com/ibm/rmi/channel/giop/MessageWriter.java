/*
 * Outbound half of a GIOP channel connection: writes whole GIOP messages to the connection's TCP
 * write interface while holding the connection's write permission, so messages written by
 * different threads never interleave. Before a Request or LocateRequest that awaits an answer goes
 * out, its id is recorded on the connection, so the call can be failed if the connection closes
 * first; a Reply or LocateReply ends the record of the received request it answers. A Request sent
 * before the peer's first reply is also recorded as one that carried the initial service
 * contexts. No new request goes out once the peer has sent CloseConnection. It is also the
 * output stream the ORB's Connection keeps: bytes written to it go out at once, each write as
 * one unit.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.Message;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class MessageWriter extends OutputStream implements TCPWriteRequestContext {

    private static final String CLASS = MessageWriter.class.getName();

    private final VirtualConnection virtualConnection;
    private final TransportConnection transport;
    private final TCPWriteRequestContext tcpContext;
    private final GIOPConnection giopConn;
    private final GIOPChannelConfig config;
    /** Buffers set through the TCP write interface view, sent by write(long, int). */
    private WsByteBuffer[] pending;

    MessageWriter(VirtualConnection vc, TransportConnection transport, TCPWriteRequestContext tcpContext,
                  GIOPConnection conn, GIOPChannelConfig config, GIOPChannelPlugin plugin) {
        this.virtualConnection = vc;
        this.transport = transport;
        this.tcpContext = tcpContext;
        this.giopConn = conn;
        this.config = config;
    }

    /**
     * Writes one whole message (with any fragments it was split into), blocking until sent.
     */
    public void writeMessage(CallLink link, GIOPMessageContext message, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException {
        Message m = (Message) message.getMessage();
        int type = m.getType();
        if ((type == 0 || type == 3) && giopConn.isCloseConnectionReceived()) {
            throw new CloseConnectionMessageException("the peer closed " + giopConn + " (GIOP CloseConnection)");
        }
        boolean awaitsAnswer = (type == 0 && message.isResponseExpected()) || type == 3;
        if (awaitsAnswer) {
            giopConn.addAwaitingReply(m.getRequestId());
        } else if (type == 1 || type == 4) {
            giopConn.removeAwaitingAnswer(m.getRequestId());
        }
        if (type == 0 && !giopConn.isPostInitialRequestContexts()) {
            giopConn.storeNonBootstrapRequest(message.getRequestIdToken());
        }
        WsByteBuffer[] data = ((GIOPMessageContextBase) message).getMessageBody();
        m.dumpMessageIfTracing(config.getOrb(), data, transport);
        Trc.info("writing ", m.getTypeName(), " reqId=", Trc.str(m.getRequestId()), " to ", giopConn, CLASS, "writeMessage");
        try {
            send(data, timeout);
        } catch (IOException e) {
            if (awaitsAnswer) {
                giopConn.removeAwaitingReply(m.getRequestId());
            }
            throw e;
        }
    }

    /**
     * Writes one whole message. Unless forceQueue is set it is written at once and the virtual
     * connection is returned; otherwise a pool thread writes it, tells the callback, and null is
     * returned.
     */
    public VirtualConnection writeMessage(final CallLink link, final GIOPMessageContext message,
                                          final GIOPWriteCompletedCallback callback, boolean forceQueue,
                                          final int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException {
        if (forceQueue) {
            int queued = ChannelFrameworkFactory.getChannelFramework().getDefaultThreadPool().execute(() -> {
                try {
                    writeMessage(link, message, timeout);
                } catch (IOException e) {
                    callback.error(virtualConnection, message, e);
                    return;
                } catch (CancelRequestException | CloseConnectionMessageException e) {
                    callback.error(virtualConnection, message, new IOException(e.toString(), e));
                    return;
                }
                callback.complete(virtualConnection, message);
            });
            if (queued == 0) {
                return null;
            }
        }
        writeMessage(link, message, timeout);
        return virtualConnection;
    }

    private void send(WsByteBuffer[] data, int timeout) throws IOException {
        giopConn.obtainPermissionToWrite();
        try {
            tcpContext.setBuffers(data);
            tcpContext.write(WsByteBufferUtils.lengthOf(data), timeout);
        } finally {
            giopConn.relinquishPermissionToWrite();
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        WsByteBuffer buffer = WsByteBufferPoolManagerImpl.getRef().wrap(Arrays.copyOfRange(b, off, off + len));
        send(new WsByteBuffer[] {buffer}, 0);
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        pending = buffers;
    }

    public long write(long numBytes, int timeout) throws IOException {
        WsByteBuffer[] data = pending;
        pending = null;
        long n = data == null ? 0 : WsByteBufferUtils.lengthOf(data);
        if (n < numBytes) {
            throw new IOException("only " + n + " of " + numBytes + " bytes to write");
        }
        send(data, timeout);
        return n;
    }
}
