/*
 * The ORB's transport as the ORB hands it out: where connections come from and where the
 * server listens.
 */
package com.ibm.rmi.iiop;

public interface TransportInterface {

    /** A connection to host:port, reused when one is open. */
    Connection getConnection(String host, int port);

    /** Starts listening, if not yet done, and returns the listening port. */
    int startListener();

    /** The host name written into IORs of this server. */
    String getHost();
}
