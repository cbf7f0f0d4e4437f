/*
 * A GIOP Reply received on the channel, as the ORB's client side reads it: results are read from
 * this stream, positioned at the reply body. The reply's status, exception, forward and
 * service-context queries come from a client response built over the same message bytes.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.ReplyMessage;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

public class ClientResponseHandler extends IIOPInputHandler implements ClientResponse, ClientResponseReader {

    private static final long serialVersionUID = 0L;

    private final ClientResponseImpl response;

    public ClientResponseHandler(MessageHandler handler) {
        super(handler);
        response = new ClientResponseImpl(getConnection(), handler.getBytes(), (ReplyMessage) handler.getMessage(), 0);
    }

    public boolean isSystemException() {
        return response.isSystemException();
    }

    public SystemException getSystemException() {
        return response.getSystemException();
    }

    public boolean isUserException() {
        return response.isUserException();
    }

    /** The user exception, read from this stream. */
    public ApplicationException getUserException() {
        return isUserException() ? new ApplicationException(peekUserExceptionId(), this) : null;
    }

    public boolean isLocationForward() {
        return response.isLocationForward();
    }

    public IOR getForwardedIOR() {
        return response.getForwardedIOR();
    }

    public ServiceContext getServiceContext(int id) {
        return response.getServiceContext(id);
    }

    public ServiceContext[] getServiceContextList() {
        return response.getServiceContextList();
    }

    public boolean isNeedsAddressingMode() {
        return response.isNeedsAddressingMode();
    }

    public short getAddressingDisposition() {
        return response.getAddressingDisposition();
    }
}
