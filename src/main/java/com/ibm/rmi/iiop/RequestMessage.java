/*
 * A GIOP Request message. Its header, after the 12-byte GIOP header, is in GIOP 1.0 and 1.1:
 * service contexts, request id, response_expected (1.1: then 3 reserved octets), object key,
 * operation and requesting principal; in GIOP 1.2: request id, response flags, 3 reserved octets,
 * TargetAddress, operation and service contexts, after which the body is aligned on 8 octets.
 * read parses an incoming header; the outgoing constructor and write produce one.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public class RequestMessage extends Message {

    /** GIOP 1.2 response flags: no reply wanted, and reply wanted (SyncScope WITH_TARGET). */
    private static final byte NO_RESPONSE = 0, RESPONSE_EXPECTED = 3;

    private com.ibm.CORBA.iiop.ORB orb;

    private ServiceContextList contexts = new ServiceContextList();

    private byte responseFlags;

    private short addressing = KeyAddr;

    private ObjectKey objectKey;

    private String operation;

    /** Outgoing only: the target. */
    private IOR target;

    public RequestMessage(byte major, byte minor) {
        super(major, minor);
        setType(0);
    }

    /**
     * An outgoing request to the object target names; addrDisp picks the GIOP 1.2 TargetAddress
     * kind. Null contexts means none.
     */
    public RequestMessage(com.ibm.CORBA.iiop.ServiceContext[] contexts, int requestId, boolean responseExpected,
            IOR target, String operation, byte major, byte minor, short addrDisp) {
        this(major, minor);
        this.target = target;
        this.contexts = new ServiceContextList(contexts);
        setRequestId(requestId);
        this.responseFlags = responseExpected ? RESPONSE_EXPECTED : NO_RESPONSE;
        this.operation = operation;
        this.addressing = addrDisp;
        this.objectKey = target.getProfile().getObjectKeyObject();
    }

    /** The ORB used to parse profiles and references in the target address. */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Reads the request header; the stream stands just after the 12-byte GIOP header. */
    @Override
    public void read(InputStream in) throws SystemException {
        org.omg.CORBA.ORB o = orb != null ? orb : in.orb();
        if (preGIOP12()) {
            contexts.read(in);
            setRequestId(in.read_ulong());
            responseFlags = in.read_boolean() ? RESPONSE_EXPECTED : NO_RESPONSE;
            if (getGIOPMinor() == 1)
                in.read_octet_array(new byte[3], 0, 3);
            objectKey = new ObjectKey(GIOPHeader.readOctets(in));
            operation = in.read_string();
            GIOPHeader.readOctets(in); // requesting principal, unused
        } else {
            setRequestId(in.read_ulong());
            responseFlags = in.read_octet();
            in.read_octet_array(new byte[3], 0, 3);
            addressing = in.read_short();
            objectKey = GIOPHeader.readTarget(in, addressing, o);
            operation = in.read_string();
            contexts.read(in);
            GIOPHeader.alignBody(in);
        }
    }

    @Override
    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        byte mode = out.getMode();
        out.setMode((byte) 1);
        if (preGIOP12()) {
            contexts.write(out);
            out.write_ulong(getRequestId());
            out.write_boolean(isResponseExpected());
            if (getGIOPMinor() == 1)
                out.write_octet_array(new byte[3], 0, 3);
            GIOPHeader.writeOctets(out, objectKey.getBytes());
            out.write_string(operation);
            out.write_ulong(0); // empty requesting principal
        } else {
            out.write_ulong(getRequestId());
            out.write_octet(responseFlags);
            out.write_octet_array(new byte[3], 0, 3);
            GIOPHeader.writeTarget(out, addressing, target, null);
            out.write_string(operation);
            contexts.write(out);
            GIOPHeader.alignBody(out);
        }
        out.setMode(mode);
    }

    /** True when the target address named no object key this ORB can use. */
    public boolean needsReAddressing() {
        return objectKey == null;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isResponseExpected() {
        return (responseFlags & 1) != 0;
    }

    public ServiceContextList getServiceContexts() {
        return contexts;
    }
}
