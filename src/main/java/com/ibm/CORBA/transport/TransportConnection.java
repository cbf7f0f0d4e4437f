/*
 * One transport-level connection under a GIOP Connection: the two endpoints, hooks the Connection
 * calls before it writes a message and before it waits for a reply, and removal from the
 * transport's connection table when the Connection is purged.
 */
package com.ibm.CORBA.transport;

public interface TransportConnection {

    String getLocalHost();

    int getLocalPort();

    String getRemoteHost();

    int getRemotePort();

    /** Drops this connection from the transport's connection table. */
    void removeConnection();

    /** A one-line description of the connection's endpoints and settings, for trace. */
    String getConnectionParameterString();

    /** Called before a message is written; responseExpected tells whether a reply will follow. */
    void preWrite(boolean responseExpected);

    /** Called after a request is sent, before the caller waits for its reply. */
    void preReply();

    /** Transport-specific data of the connection (for example, security state), or null. */
    Object getConnectionData();
}
