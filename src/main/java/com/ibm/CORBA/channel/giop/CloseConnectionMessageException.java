/*
 * Raised on the channel path when the peer sent a GIOP CloseConnection message: no further
 * message will be answered on that connection.
 */
package com.ibm.CORBA.channel.giop;

public class CloseConnectionMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloseConnectionMessageException(String message) {
        super(message);
    }
}
