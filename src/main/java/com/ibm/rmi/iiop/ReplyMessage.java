/*
 * A GIOP Reply message. Its header is in GIOP 1.0 and 1.1: service contexts, request id, reply
 * status; in GIOP 1.2: request id, reply status, service contexts, after which the body is
 * aligned on 8 octets. Reading an incoming reply also takes what the status puts at the head of
 * the body: the system exception (SYSTEM_EXCEPTION), the forward reference (LOCATION_FORWARD and
 * LOCATION_FORWARD_PERM) or the addressing disposition (NEEDS_ADDRESSING_MODE); for a
 * USER_EXCEPTION the exception's repository id is only peeked, since the stub reads the exception.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class ReplyMessage extends Message {

    public static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2, LOCATION_FORWARD = 3,
            LOCATION_FORWARD_PERM = 4, NEEDS_ADDRESSING_MODE = 5;

    private ServiceContextList contexts = new ServiceContextList();

    private int replyStatus;

    private SystemException systemException;

    private String exceptionId;

    private IOR forward;

    private short addressingDisposition;

    public ReplyMessage(byte major, byte minor) {
        super(major, minor);
        setType(1);
    }

    /** An outgoing reply; null contexts means none. The body is written after the header. */
    public ReplyMessage(com.ibm.CORBA.iiop.ServiceContext[] contexts, int requestId, int replyStatus, byte major,
            byte minor) {
        this(major, minor);
        this.contexts = new ServiceContextList(contexts);
        setRequestId(requestId);
        this.replyStatus = replyStatus;
    }

    /** Reads the reply header and the status-dependent head of the body. */
    @Override
    public void read(InputStream in) throws SystemException {
        if (preGIOP12()) {
            contexts.read(in);
            setRequestId(in.read_ulong());
            replyStatus = in.read_ulong();
        } else {
            setRequestId(in.read_ulong());
            replyStatus = in.read_ulong();
            contexts.read(in);
            GIOPHeader.alignBody(in);
        }
        switch (replyStatus) {
        case USER_EXCEPTION:
            if (in instanceof EncoderInputStream)
                exceptionId = ((EncoderInputStream) in).peekUserExceptionId();
            break;
        case SYSTEM_EXCEPTION:
            systemException = Utility.readSystemException(in);
            break;
        case LOCATION_FORWARD:
        case LOCATION_FORWARD_PERM: {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(in.orb());
            ior.read(in);
            forward = ior;
            break;
        }
        case NEEDS_ADDRESSING_MODE:
            addressingDisposition = in.read_short();
            break;
        default:
            break;
        }
    }

    /** Writes the GIOP header and the reply header; the caller then writes the body. */
    @Override
    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        byte mode = out.getMode();
        out.setMode((byte) 1);
        if (preGIOP12()) {
            contexts.write(out);
            out.write_ulong(getRequestId());
            out.write_ulong(replyStatus);
        } else {
            out.write_ulong(getRequestId());
            out.write_ulong(replyStatus);
            contexts.write(out);
            GIOPHeader.alignBody(out);
        }
        out.setMode(mode);
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    /** The repository id of a USER_EXCEPTION reply's exception. */
    public String getExceptionId() {
        return exceptionId;
    }

    /** The exception of a SYSTEM_EXCEPTION reply. */
    public SystemException getSystemException() {
        return systemException;
    }

    /** The reference of a LOCATION_FORWARD or LOCATION_FORWARD_PERM reply. */
    public IOR getIOR() {
        return forward;
    }

    /** The disposition a NEEDS_ADDRESSING_MODE reply asks for. */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public ServiceContextList getServiceContexts() {
        return contexts;
    }
}
