/*
 * One received GIOP message as the connection dispatches it: its parsed header, the connection
 * it came over, whether it opens a fragmented message, and closing once it has been served.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;

import com.ibm.CORBA.iiop.Message;

public interface IIOPReader {

    Message getMessage();

    boolean isFirstFragment();

    /** Traces the received message once its header has been read. */
    void logCommTrace();

    Connection getConnection();

    void close() throws IOException;
}
