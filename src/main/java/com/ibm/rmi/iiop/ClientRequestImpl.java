/*
 * One outgoing client request: the stream the stub marshals its arguments into, with the GIOP
 * and Request headers (request id, response flag, target, operation, the connection's service
 * contexts) already written. invoke() sends it over its connection and waits for the reply;
 * reInvoke(IOR) resends the marshalled arguments to another target under a new header.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.ClientRequestInfoImpl;

public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {

    private final ClientGIOP giop;
    private ClientRequestInfoImpl info;
    private final String operation;
    private final boolean oneWay;
    private final int bodyStart;
    private IIOPOutputStream resend;
    private boolean marshalComplete;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;

    public ClientRequestImpl(ClientGIOP giop, Connection conn, IOR target, String operation,
                             boolean oneWay, int requestId, byte major, byte minor, ClientRequestInfoImpl info) {
        super(conn.getORB(), conn, major, minor);
        this.giop = giop;
        this.info = info;
        this.operation = operation;
        this.oneWay = oneWay;
        RequestMessage msg = giop.createRequestMessage(conn, target, operation, oneWay, requestId, major, minor, info);
        if (conn.getCharCodeSet() != 0) {
            // negotiated just now, with the contexts of the connection's first request
            setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
        }
        setMessage(msg);
        msg.write(this);
        bodyStart = get_offset();
    }

    @Override
    public ClientResponse invoke() {
        marshalComplete = true;
        IIOPOutputStream os = resend != null ? resend : this;
        IIOPReader reply = os.getConnection().send(os, oneWay);
        return (ClientResponse) reply;
    }

    /**
     * Sends the arguments marshalled so far to another target: a new Request header on the
     * target's connection, followed by the same argument bytes.
     */
    @Override
    public void reInvoke(IOR ior) {
        int id = giop.nextRequestId();
        if (info != null) {
            info = ((com.ibm.rmi.corba.ORB) getConnection().getORB()).getInterceptorManager().reissue(info, id, ior);
            ior = info.getEffectiveTarget();
        }
        byte[] all = toByteArray();
        // a GIOP 1.2 body starts on the next 8-octet boundary; the new header pads to it again
        int from = getMessage().preGIOP12() ? bodyStart : Math.min((bodyStart + 7) & ~7, all.length);
        Connection c = giop.getConnection(ior);
        IIOPOutputStream os = new IIOPOutputStream(c.getORB(), c, getMessage().getGIOPMajor(),
                                                   getMessage().getGIOPMinor());
        RequestMessage msg = giop.createRequestMessage(c, ior, operation, oneWay, id,
                                                       getMessage().getGIOPMajor(), getMessage().getGIOPMinor(), info);
        os.setMessage(msg);
        msg.write(os);
        if (getMessage().preGIOP12() && (os.get_offset() & 7) != (bodyStart & 7)) {
            throw new MARSHAL("reInvoke: arguments cannot be moved to a header of other alignment",
                              1229125837, CompletionStatus.COMPLETED_NO);
        }
        if (from < all.length) {
            os.write_octet_array(all, from, all.length - from);
        }
        if (resend != null) {
            resend.releaseBuffer();
        }
        resend = os;
    }

    @Override
    public boolean isOneWay() {
        return oneWay;
    }

    /**
     * Nothing is kept to rethrow: the request goes out only in invoke(), so a failure while
     * marshalling reached the stub at once.
     */
    public void throwCachedException() {
    }

    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * False: a long request is cut into fragments only when sent, from the complete marshalled
     * bytes, so it can always be sent again as it is.
     */
    public boolean isFragmentable() {
        return false;
    }

    public boolean isFirstFragSent() {
        return false;
    }

    /** What the client interceptors see of this request; null when there are none. */
    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void incRetryCount() {
        retryCount++;
    }

    @Override
    public void setRetryCount(int count) {
        retryCount = count;
    }

    @Override
    public void setRetryIOR(IOR ior) {
        retryIOR = ior;
    }

    @Override
    public IOR getRetryIOR() {
        return retryIOR;
    }

    @Override
    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    @Override
    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }
}
