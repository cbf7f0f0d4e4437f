/*
 * A small stand-in for the hosting server's channel framework: the checked exception of channel
 * operations.
 */
package com.ibm.wsspi.channel.framework.exception;

public class ChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChannelException(String message) {
        super(message);
    }
}
