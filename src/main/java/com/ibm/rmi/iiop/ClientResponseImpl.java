/*
 * A received GIOP Reply on the client side. The constructor parses the Reply header (request
 * id, reply status, service contexts) and what the status puts at the head of the body (the
 * system exception, the forward IOR or the addressing disposition); the stream is then
 * positioned where the stub reads its results or the user exception.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader {

    private final ReplyMessage reply;

    public ClientResponseImpl(Connection conn, byte[] buf, ReplyMessage msg, int offset) {
        super(conn, buf, msg, offset);
        this.reply = msg;
    }

    @Override
    public boolean isSystemException() {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    @Override
    public SystemException getSystemException() {
        return isSystemException() ? reply.getSystemException() : null;
    }

    @Override
    public boolean isUserException() {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    @Override
    public ApplicationException getUserException() {
        if (!isUserException()) {
            return null;
        }
        return new ApplicationException(peekUserExceptionId(), this);
    }

    @Override
    public boolean isLocationForward() {
        int s = reply.getReplyStatus();
        return s == ReplyMessage.LOCATION_FORWARD || s == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    @Override
    public IOR getForwardedIOR() {
        return isLocationForward() ? reply.getIOR() : null;
    }

    @Override
    public boolean isNeedsAddressingMode() {
        return reply.getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    @Override
    public short getAddressingDisposition() {
        return reply.getAddressingDisposition();
    }

    @Override
    public ServiceContext getServiceContext(int id) {
        return reply.getServiceContexts().get(id);
    }

    @Override
    public ServiceContext[] getServiceContextList() {
        return reply.getServiceContexts().get();
    }
}
