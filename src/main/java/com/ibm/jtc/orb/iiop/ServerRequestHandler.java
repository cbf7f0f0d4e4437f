/*
 * A GIOP Request received on the channel, as the ORB's server side reads it: the arguments are
 * read from this stream, positioned at the request body. The request's reply streams and its
 * server-side queries come from a server request built over the same message bytes.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerRequestReader;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class ServerRequestHandler extends IIOPInputHandler implements ServerRequestReader, ResponseHandler {

    private static final long serialVersionUID = 0L;

    private final ServerRequestImpl request;

    public ServerRequestHandler(MessageHandler handler) {
        super(handler);
        request = new ServerRequestImpl(getConnection(), handler.getBytes(), (RequestMessage) handler.getMessage(), 0);
    }

    /** The server request over the same message, which runs the server interceptors. */
    public ServerRequestImpl getServerRequest() {
        return request;
    }

    public boolean isOneWay() {
        return request.isOneWay();
    }

    public void runInterceptors() {
        request.runInterceptors();
    }

    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        return request.createNeedsAddressingMode(addressingDisposition);
    }

    public boolean hasException() {
        return request.hasException();
    }

    public boolean needsDelayedProcessing() {
        return request.needsDelayedProcessing();
    }

    public OutputStream createDummyExceptionResponse(SystemException ex) {
        return request.createDummyExceptionResponse(ex);
    }

    public OutputStream createSystemExceptionResponse(SystemException ex) {
        return request.createSystemExceptionResponse(ex);
    }

    public OutputStream createReply() {
        return request.createReply();
    }

    public OutputStream createExceptionReply() {
        return request.createExceptionReply();
    }
}
