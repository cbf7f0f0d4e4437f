/*
 * A GIOP LocateReply message: the request id and the locate status. Reading an incoming reply
 * also takes the system exception of LOC_SYSTEM_EXCEPTION and the disposition of
 * LOC_NEEDS_ADDRESSING_MODE; for OBJECT_FORWARD it stops before the forward reference, which the
 * caller reads. The body is not aligned on 8 octets in GIOP 1.2, unlike Request and Reply bodies.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class LocateReplyMessage extends Message {

    /** The locate statuses that carry more than the status (0 to 3 carry nothing or a reference). */
    public static final int LOC_SYSTEM_EXCEPTION = 4, LOC_NEEDS_ADDRESSING_MODE = 5;

    private int locateStatus;

    private SystemException systemException;

    private short addressingDisposition;

    public LocateReplyMessage(byte major, byte minor) {
        super(major, minor);
        setType(4);
    }

    /** An outgoing locate reply; the caller writes the body the status calls for. */
    public LocateReplyMessage(int requestId, int locateStatus, byte major, byte minor) {
        this(major, minor);
        setRequestId(requestId);
        this.locateStatus = locateStatus;
    }

    @Override
    public void read(InputStream in) throws SystemException {
        setRequestId(in.read_ulong());
        locateStatus = in.read_ulong();
        if (locateStatus == LOC_SYSTEM_EXCEPTION)
            systemException = Utility.readSystemException(in);
        else if (locateStatus == LOC_NEEDS_ADDRESSING_MODE)
            addressingDisposition = in.read_short();
    }

    @Override
    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        byte mode = out.getMode();
        out.setMode((byte) 1);
        out.write_ulong(getRequestId());
        out.write_ulong(locateStatus);
        out.setMode(mode);
    }

    public int getLocateReplyStatus() {
        return locateStatus;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }
}
