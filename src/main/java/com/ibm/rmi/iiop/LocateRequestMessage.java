/*
 * A GIOP LocateRequest message: the request id and the target, as an object key before GIOP 1.2
 * and as a TargetAddress from GIOP 1.2 on. A client sends it to learn whether a server holds an
 * object or where it has moved; the server answers with a LocateReply.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class LocateRequestMessage extends Message {

    private com.ibm.CORBA.iiop.ORB orb;

    private short addressing = KeyAddr;

    private ObjectKey objectKey;

    /** Outgoing only: the target, and the reference sent for ReferenceAddr. */
    private IOR target, reference;

    public LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
        setType(3);
    }

    /**
     * An outgoing locate request for the object ior names. addrDisp picks the GIOP 1.2
     * TargetAddress kind; for ReferenceAddr the reference sent is addr2, or ior when addr2 is null.
     */
    public LocateRequestMessage(int requestId, IOR ior, IOR addr2, byte major, byte minor, short addrDisp) {
        this(major, minor);
        setRequestId(requestId);
        this.target = ior;
        this.reference = addr2;
        this.addressing = addrDisp;
        this.objectKey = ior.getProfile().getObjectKeyObject();
    }

    /** The ORB used to parse profiles and references in the target address. */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    @Override
    public void read(InputStream in) throws SystemException {
        setRequestId(in.read_ulong());
        if (preGIOP12()) {
            objectKey = new ObjectKey(GIOPHeader.readOctets(in));
        } else {
            addressing = in.read_short();
            objectKey = GIOPHeader.readTarget(in, addressing, orb != null ? orb : in.orb());
        }
    }

    @Override
    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        byte mode = out.getMode();
        out.setMode((byte) 1);
        out.write_ulong(getRequestId());
        if (preGIOP12())
            GIOPHeader.writeOctets(out, objectKey.getBytes());
        else
            GIOPHeader.writeTarget(out, addressing, target, reference);
        out.setMode(mode);
    }

    /** True when the target address named no object key this ORB can use. */
    public boolean needsReAddressing() {
        return objectKey == null;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }
}
