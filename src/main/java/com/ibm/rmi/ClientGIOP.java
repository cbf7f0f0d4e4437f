/*
 * The client side of GIOP: turns a target IOR into a request on a connection to the IOR's
 * IIOP profile (header, service contexts, the stream the stub marshals into) and sends
 * LocateRequests. Request ids are unique per ORB (so per connection), starting at 1.
 */
package com.ibm.rmi;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.Request;
import org.omg.PortableInterceptor.ForwardRequest;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

public class ClientGIOP {

    private final ORB orb;
    private final AtomicInteger requestIds = new AtomicInteger();

    public ClientGIOP(ORB orb) {
        this.orb = orb;
    }

    /** The next request id; never 0, which a MessageError uses. */
    public int nextRequestId() {
        int id;
        do {
            id = requestIds.incrementAndGet();
        } while (id == 0);
        return id;
    }

    private static Profile profileOf(IOR ior) {
        Profile p = ior == null ? null : ior.getProfile();
        if (p == null) {
            // OMG minor 1: no usable profile in IOR
            throw new INV_OBJREF("IOR has no IIOP profile", 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
        return p;
    }

    /** The connection to the IOR's endpoint (the one a callback IOR is pinned to, if any). */
    public Connection getConnection(IOR ior) {
        Profile p = profileOf(ior);
        if (p instanceof com.ibm.rmi.Profile) {
            Connection pinned = ((com.ibm.rmi.Profile) p).getConnection();
            if (pinned != null && !pinned.isClosed()) {
                return pinned;
            }
        }
        return orb.getTransport().getConnection(p.getHost(), p.getPort());
    }

    private byte minor(IOR ior) {
        Profile p = profileOf(ior);
        return p.getGIOPMajor() > 1 ? orb.getMaxGIOPMinor()
                                    : (byte) Math.min(p.getGIOPMinor(), orb.getMaxGIOPMinor());
    }

    /**
     * A Request message for the target, carrying the connection's service contexts and those
     * the client interceptors added (info, or null).
     */
    public RequestMessage createRequestMessage(Connection conn, IOR target, String operation, boolean oneWay,
                                               int requestId, byte major, byte minor, ClientRequestInfoImpl info) {
        ServiceContext[] contexts = conn.getServiceContexts(target, major, minor);
        org.omg.IOP.ServiceContext[] added = info == null ? new org.omg.IOP.ServiceContext[0]
                                                          : info.getAddedRequestContexts();
        if (added.length > 0) {
            ServiceContext[] all = new ServiceContext[contexts.length + added.length];
            System.arraycopy(contexts, 0, all, 0, contexts.length);
            for (int i = 0; i < added.length; i++) {
                all[contexts.length + i] = com.ibm.CORBA.iiop.ORB.createServiceContext(added[i].context_id,
                                                                                       added[i].context_data);
            }
            contexts = all;
        }
        return new RequestMessage(contexts, requestId, !oneWay, target, operation, major, minor,
                                  conn.getAddressingDisposition());
    }

    /**
     * Creates the request the stub marshals into; oneWay is true for a request that expects no
     * reply. The client interceptors' send_request points run first; a ForwardRequest they
     * raise sends the request to the forward target instead.
     */
    public ClientRequest createRequest(IOR ior, String operation, boolean oneWay, org.omg.CORBA.Object target,
                                       ClientSubcontract delegate, Request extReq) {
        int id = nextRequestId();
        ClientRequestInfoImpl info = null;
        InterceptorManager im = orb.getInterceptorManager();
        if (im.haveClientInterceptors()) {
            info = new ClientRequestInfoImpl(orb, id, operation, !oneWay, target, ior);
            try {
                im.iterateSendRequest(info);
            } catch (ForwardRequest e) {
                return createRequest(orb.objectToIOR(e.forward), operation, oneWay, target, delegate, extReq);
            }
        }
        Connection conn = getConnection(ior);
        return new ClientRequestImpl(this, conn, ior, operation, oneWay, id, (byte) 1, minor(ior), info);
    }

    /**
     * Asks the IOR's server where the object is: the IOR itself when it is there, else the IOR
     * it was forwarded to.
     */
    public IOR locate(IOR ior, ClientSubcontract delegate) {
        Connection conn = getConnection(ior);
        IOR forward = conn.locate(nextRequestId(), ior, null, (byte) 1, minor(ior), conn.getAddressingDisposition());
        return forward == null ? ior : forward;
    }
}
