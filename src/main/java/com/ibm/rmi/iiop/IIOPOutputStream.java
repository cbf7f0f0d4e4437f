/*
 * The output stream of one outgoing GIOP message on a connection. The GIOP header is written
 * at the start of the stream (Message.write, mode 1), the body follows. writeTo completes the
 * header (the message size) and sends the message: to a socket stream, cut into GIOP 1.2
 * fragments when longer than the ORB's fragment size, or through the channel framework's GIOP
 * connection. A stream carrying a fragmented request keeps the OutCallDesc of its call.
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
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public class IIOPOutputStream extends EncoderOutputStream {

    /**
     * A write that did not complete within a transport's write timeout. The socket transport
     * sets no write timeout, so only a transport that does raises it.
     */
    public static class SocketWriteTimeOutException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    protected Connection conn;
    private Message message;
    private OutCallDesc call;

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

    /**
     * Called once the message has gone out. writeTo sends every fragment of a message at once,
     * so no fragment state is left to close.
     */
    public void lastFragSent() {
    }

    /**
     * Completes the header (the message size) and writes the whole message to out. A GIOP 1.2
     * Request or Reply longer than the ORB's fragment size goes out as a first message with the
     * fragment flag set, followed by Fragment messages; every piece but the last carries a
     * multiple of 8 octets, so the data keeps its alignment. With the ORB's comm trace on, the
     * bytes that go out are dumped first.
     */
    public void writeTo(OutputStream out) throws IOException {
        if (conn == null || !conn.getORB().CommTraceIsEnabled()) {
            writeMessage(out);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeMessage(bytes);
        Trace.dump(Utility.getMessage("Trace.outGoing"), true, true, bytes.toByteArray(), bytes.size(), 0,
                   conn.getTransportConnection());
        bytes.writeTo(out);
    }

    /** Writes the message, cut into fragments as writeTo describes, without tracing it. */
    private void writeMessage(OutputStream out) throws IOException {
        byte[] all = completeMessage();
        int piece = fragmentSize();
        if (piece <= 0 || all.length <= piece || message == null || message.preGIOP12()
            || (message.getType() != 0 && message.getType() != 1)) {
            out.write(all);
            return;
        }
        boolean little = (all[6] & 1) != 0;
        all[6] |= 2;
        GIOPHeader.writeLong(all, 8, piece - 12, little);
        byte[] head = new byte[16];
        System.arraycopy(all, 0, head, 0, 6);
        head[7] = 7; // Fragment
        GIOPHeader.writeLong(head, 12, message.getRequestId(), little);
        synchronized (out) { // no other message may come between a fragment's header and body
            out.write(all, 0, piece);
            for (int at = piece; at < all.length; ) {
                int n = Math.min(piece - 16, all.length - at);
                boolean more = at + n < all.length;
                head[6] = (byte) ((little ? 1 : 0) | (more ? 2 : 0));
                GIOPHeader.writeLong(head, 8, n + 4, little);
                out.write(head);
                out.write(all, at, n);
                at += n;
            }
        }
    }

    /**
     * The bytes of the whole message with its size in the header. On the channel path the ORB
     * leaves the header out of some streams (locate replies carrying a body, messages with no
     * body); it is then written first and what was written follows it.
     */
    private byte[] completeMessage() {
        byte[] body = toByteArray();
        if (message == null || startsWithHeader(body, message)) {
            if (message != null) {
                message.setSize(body.length);
            }
            return toByteArray();
        }
        IIOPOutputStream os = new IIOPOutputStream((ORB) orb(), conn, message.getGIOPMajor(), message.getGIOPMinor());
        os.setMode((byte) 1);
        message.write(os);
        os.write_octet_array(body, 0, body.length);
        message.setSize(os.get_offset());
        byte[] all = os.toByteArray();
        os.releaseBuffer();
        return all;
    }

    /** Whether b begins with the GIOP header of m (magic, version and type). */
    private static boolean startsWithHeader(byte[] b, Message m) {
        return b.length >= 12 && b[0] == 'G' && b[1] == 'I' && b[2] == 'O' && b[3] == 'P'
            && b[4] == m.getGIOPMajor() && b[5] == m.getGIOPMinor() && b[7] == m.getType();
    }

    /** The ORB's fragment size rounded down to a multiple of 8, or 0 for no fragmenting. */
    private int fragmentSize() {
        org.omg.CORBA.ORB orb = orb();
        int size = orb instanceof com.ibm.rmi.ORB ? ((com.ibm.rmi.ORB) orb).getFragmentSize() : 0;
        return size <= 0 ? 0 : Math.max(size & ~7, 32);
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

    /** The channel's message context over the bytes writeTo(OutputStream) would send. */
    private GIOPMessageContext toMessageContext() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeMessage(bytes);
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
