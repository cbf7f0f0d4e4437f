/*
 * The input stream of one received GIOP message. The constructor takes a copy of the message
 * bytes (the connection reuses its read buffer), reads the 12-byte header's byte order and
 * version, and parses the message-specific header so the request id is known at once. When a
 * fragmented message runs out of bytes, the next Fragment is taken from the connection's
 * fragment list and its body appended.
 */
package com.ibm.rmi.iiop;

import java.util.LinkedList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

public class IIOPInputStream extends EncoderInputStream
        implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream {

    private static final String CLASS = IIOPInputStream.class.getName();

    protected final Connection conn;
    protected final Message msg;
    private LinkedList fragments;
    private boolean moreFragments;

    public IIOPInputStream(Connection conn, byte[] buf, Message msg, int offset) {
        super(conn.getORB(), copy(buf, offset, msg.getSize()), msg.getSize(), conn);
        this.conn = conn;
        this.msg = msg;
        this.moreFragments = msg.isFragmentToFollow();
        setLittleEndian(msg.isLittleEndian());
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor());
        skip(12);
        readMessageHeader();
    }

    private static byte[] copy(byte[] buf, int offset, int size) {
        byte[] b = new byte[size];
        System.arraycopy(buf, offset, b, 0, size);
        return b;
    }

    /**
     * Reads the header that follows the GIOP header: that of a Request or Reply, of a
     * CancelRequest or LocateRequest, the LocateReply header (up to a forward IOR, which the
     * caller reads) and the request id of a GIOP 1.2 Fragment.
     */
    protected void readMessageHeader() {
        int type = msg.getType();
        if (type == 0 || type == 1) {
            readRequestOrReplyHeader();
        } else if (type == 2 || type == 3 || type == 4) {
            msg.read(this);
        } else if (type == 7 && !msg.preGIOP12()) {
            msg.setRequestId(read_long());
        }
    }

    /**
     * Reads the header of a Request or Reply. A message followed by fragments is only peeked at
     * through a copy of the stream (its request id is needed at once); the connection's serving
     * or calling thread reads it for real once the fragment list is in place.
     */
    private void readRequestOrReplyHeader() {
        if (!msg.isFragmentToFollow()) {
            msg.read(this);
            return;
        }
        try {
            msg.read(new EncoderInputStream(this));
        } catch (MARSHAL e) {
            if (msg.preGIOP12()) {
                throw e;
            }
            // GIOP 1.2: the request id comes first
            msg.setRequestId(new EncoderInputStream(this).read_long());
        }
    }

    @Override
    public com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    @Override
    public Connection getConnection() {
        return conn;
    }

    public void setFragmentsList(LinkedList list) {
        this.fragments = list;
    }

    @Override
    public boolean isFirstFragment() {
        return msg.getType() != 7 && msg.isFragmentToFollow();
    }

    /** Dumps the bytes of this message as received when the ORB's comm trace is on. */
    @Override
    public void logCommTrace() {
        if (conn.getORB().CommTraceIsEnabled()) {
            Trace.dump(Utility.getMessage("Trace.inComing"), true, false, getByteBuffer(), msg.getSize(), 0,
                       conn.getTransportConnection());
        }
    }

    /**
     * Called by the reader when the message has no more bytes: appends the body of the next
     * Fragment, or fails when no fragment follows.
     */
    @Override
    public void getNextBuffer() {
        if (!moreFragments || fragments == null) {
            throw new MARSHAL("Read beyond end of message " + msg.getTypeName(),
                              1229125819, CompletionStatus.COMPLETED_NO);
        }
        IIOPInputStream next = conn.getNextFragment(msg.getRequestId(), fragments);
        moreFragments = next.msg.isFragmentToFollow();
        appendFragment(next);
    }

    /** Appends the unread body of a Fragment after the bytes of this message. */
    private void appendFragment(IIOPInputStream frag) {
        int end = getSize();
        int from = frag.get_offset();
        int len = frag.getSize() - from;
        byte[] b = java.util.Arrays.copyOf(getByteBuffer(), end + len);
        System.arraycopy(frag.getByteBuffer(), from, b, end, len);
        setByteBuffer(b);
        setSize(end + len);
    }
}
