/*
 * The output stream of one outgoing GIOP message on a connection. The GIOP header is written
 * at the start of the stream (Message.write, mode 1), the body follows; writeTo patches the
 * message size into the header and writes all bytes to the transport. A stream carrying a
 * fragmented request keeps the OutCallDesc of its call.
 */
package com.ibm.rmi.iiop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;


public class IIOPOutputStream extends EncoderOutputStream {

    private static final String CLASS = IIOPOutputStream.class.getName();

    /**
     * A write that did not complete within the transport's write timeout.
     */
    public static class SocketWriteTimeOutException extends IOException {
        private static final long serialVersionUID = 1L;

        public SocketWriteTimeOutException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    protected Connection conn;
    private Message message;
    private OutCallDesc call;
    private boolean lastFragSent;

    public IIOPOutputStream(ORB orb, Connection conn) {
        this(orb, conn, Message.HighestGIOPMajor,
             orb == null ? Message.HighestGIOPMinor : orb.getMaxGIOPMinor());
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        super(orb, major, minor);
        this.conn = conn;
        if (conn != null && conn.getCharCodeSet() != 0) {
            setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public OutCallDesc getCall() {
        return call;
    }

    public void setCall(OutCallDesc call) {
        this.call = call;
    }

    /** Called once the whole message (or its last fragment) has gone out. */
    public void lastFragSent() {
        lastFragSent = true;
    }

    public boolean isLastFragSent() {
        return lastFragSent;
    }

    /**
     * Completes the header (the message size) and writes the whole message to out. A GIOP 1.2
     * Request or Reply longer than the ORB's fragment size goes out as a first message with the
     * fragment flag set, followed by Fragment messages; every piece but the last carries a
     * multiple of 8 octets, so the data keeps its alignment.
     */
    public void writeTo(OutputStream out) throws IOException {
        if (get_offset() == 0 && message != null) {
            // nothing written yet (e.g. a MessageError): the header is the whole message
            message.write(this);
        }
        if (message != null) {
            message.setSize(get_offset());
        }
        byte[] all = toByteArray();
        int piece = fragmentSize();
        if (piece <= 0 || all.length <= piece || message == null || message.preGIOP12()
            || (message.getType() != 0 && message.getType() != 1)) {
            out.write(all);
            return;
        }
        boolean little = (all[6] & 1) != 0;
        all[6] |= 2;
        putLong(all, 8, piece - 12, little);
        out.write(all, 0, piece);
        byte[] head = new byte[16];
        System.arraycopy(all, 0, head, 0, 6);
        head[7] = 7; // Fragment
        putLong(head, 12, message.getRequestId(), little);
        for (int at = piece; at < all.length; ) {
            int n = Math.min(piece - 16, all.length - at);
            boolean more = at + n < all.length;
            head[6] = (byte) ((little ? 1 : 0) | (more ? 2 : 0));
            putLong(head, 8, n + 4, little);
            out.write(head);
            out.write(all, at, n);
            at += n;
        }
    }

    /** The ORB's fragment size rounded down to a multiple of 8, or 0 for no fragmenting. */
    private int fragmentSize() {
        org.omg.CORBA.ORB orb = orb();
        int size = orb instanceof com.ibm.rmi.ORB ? ((com.ibm.rmi.ORB) orb).getFragmentSize() : 0;
        return size <= 0 ? 0 : Math.max(size & ~7, 32);
    }

    private static void putLong(byte[] b, int at, int v, boolean little) {
        for (int i = 0; i < 4; i++) {
            b[at + (little ? i : 3 - i)] = (byte) (v >>> (8 * i));
        }
    }

    /**
     * Writes the message through the channel framework's connection: the bytes writeTo(OutputStream)
     * would send (header, and fragments if any) go out as one unit.
     */
    public void writeTo(CallLink link, GIOPConnectionContext ctx) throws IOException {
        try {
            ctx.writeMessage(link, toMessageContext(), 0);
        } catch (CancelRequestException | CloseConnectionMessageException e) {
            throw new IOException(e.toString(), e);
        }
    }

    /** Sends this reply to a failed request through the channel connection. */
    public VirtualConnection writeAsyncExceptionResponse(GIOPConnection conn, GIOPWriteCompletedCallback cb,
                                                         boolean forceQueue, int timeout) throws IOException {
        try {
            return conn.writeMessage(toMessageContext(), cb, forceQueue, timeout);
        } catch (CancelRequestException | CloseConnectionMessageException e) {
            throw new IOException(e.toString(), e);
        }
    }

    /** The channel's message context over the bytes of this message. */
    private GIOPMessageContext toMessageContext() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTo(bytes);
        try {
            return message.flushToMessageContext(new ByteBuffer(bytes.toByteArray(), bytes.size()));
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
    }

    /** The buffer is given back by releaseBuffer; closing holds nothing else and throws nothing. */
    @Override
    public void close() {
    }
}
