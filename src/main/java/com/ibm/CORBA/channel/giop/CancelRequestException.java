/*
 * Raised on the channel path when a GIOP request was cancelled (the peer sent CancelRequest, or
 * the caller gave up) while its message was being written or read.
 */
package com.ibm.CORBA.channel.giop;

public class CancelRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public CancelRequestException(String message) {
        super(message);
    }
}
