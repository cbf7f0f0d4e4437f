/*
 * A GIOP CancelRequest message: the id of a request whose reply the client no longer wants.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class CancelRequestMessage extends Message {

    public CancelRequestMessage(byte major, byte minor) {
        super(major, minor);
        setType(2);
    }

    /**
     * Used when the id of the request being cancelled is already known; the one-argument-pair
     * constructor leaves the id for read() to fill in.
     */
    public CancelRequestMessage(int requestId, byte major, byte minor) {
        this(major, minor);
        setRequestId(requestId);
    }

    @Override
    public void read(InputStream in) throws SystemException {
        // The body is only the request id; the header has already been consumed before this is
        // called.
        setRequestId(in.read_ulong());
    }

    @Override
    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        // Saves the caller's encoder mode so that only the request id is written in mode 1, and
        // restores it afterwards for whatever is written next.
        byte mode = out.getMode();
        out.setMode((byte) 1);
        out.write_ulong(getRequestId());
        out.setMode(mode);
    }
}
