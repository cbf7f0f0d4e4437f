/*
 * Hands the reading of the next GIOP message of a connection to another thread, so the current
 * thread can go on with the message it holds.
 */
package com.ibm.rmi.channel.giop;

public interface NextMessageHandler {

    /**
     * @return -1 when another thread now reads the next message, 0 when that could not be
     *         arranged and the caller must read it itself
     */
    int handleNextMessageEarly();
}
