/*
 * The reply stream of one served request: the GIOP header and the Reply header (request id,
 * reply status and its service contexts) are written by the
 * constructor; the servant then writes results or the exception. A LOCATION_FORWARD reply
 * carries the forward IOR as its body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

public class ServerResponseImpl extends IIOPOutputStream {

    private static final String CLASS = ServerResponseImpl.class.getName();

    private final ServerRequestReader request;
    private final ReplyMessage reply;
    private final boolean initialContexts;

    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forward, boolean isForward) {
        super(((IIOPReader) request).getConnection().getORB(), ((IIOPReader) request).getConnection(),
              reply.getGIOPMajor(), reply.getGIOPMinor());
        this.request = request;
        this.reply = reply;
        initialContexts = reply.getServiceContexts().get().length > 0;
        setMessage(reply);
        byte mode = getMode();
        setMode((byte) 1);
        reply.write(this);
        setMode(mode);
        if (isForward && forward != null) {
            forward.write(this);
        }
    }

    public ReplyMessage getReplyMessage() {
        return reply;
    }

    public ServerRequestReader getRequest() {
        return request;
    }

    /** True when this reply carries the connection's initial reply service contexts. */
    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}
