/*
 * Raised on the thread serving a request when the client cancelled it (a GIOP CancelRequest
 * arrived while the request's fragments were still being read). The connection catches it and
 * sends no reply.
 */
package com.ibm.rmi.iiop;

public class CancelRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CancelRequestException() {
        super("request cancelled by the client");
    }
}
