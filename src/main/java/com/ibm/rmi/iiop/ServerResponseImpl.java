/*
 * The reply stream of one served request: the constructor writes the GIOP header and the Reply
 * header (request id, reply status and its service contexts); the servant then writes results
 * or the exception. A LOCATION_FORWARD reply carries the forward IOR as its body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

public class ServerResponseImpl extends IIOPOutputStream {

    private final boolean initialContexts;

    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean isForward) {
        this(request, reply, forward, isForward, reply.getServiceContexts().get().length > 0);
    }

    /** initialContexts: whether the reply's contexts include the connection's initial ones. */
    ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean isForward,
                       boolean initialContexts) {
        super(((IIOPReader) request).getConnection().getORB(), ((IIOPReader) request).getConnection(),
              reply.getGIOPMajor(), reply.getGIOPMinor());
        this.initialContexts = initialContexts;
        setMessage(reply);
        reply.write(this);
        if (isForward && forward != null) {
            forward.write(this);
        }
    }

    /** True when this reply carries the connection's initial reply service contexts. */
    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}
