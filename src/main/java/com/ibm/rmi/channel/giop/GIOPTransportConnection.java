/*
 * The ORB's transport view of a GIOP channel connection: its endpoints, and its removal, which
 * closes the channel connection (and with it drops it from the ORB's connection table).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.transport.TransportConnection;

import java.io.IOException;

public class GIOPTransportConnection implements TransportConnection {

    private GIOPConnection giopConn;

    void setGIOPConnection(GIOPConnection giopConn) {
        this.giopConn = giopConn;
    }

    public String getLocalHost() {
        return giopConn.getLocalHost();
    }

    public int getLocalPort() {
        return giopConn.getLocalPort();
    }

    public String getRemoteHost() {
        return giopConn.getRemoteHost();
    }

    public int getRemotePort() {
        return giopConn.getRemotePort();
    }

    public void removeConnection() {
        giopConn.closeConnection(new IOException("connection closed by the ORB"));
    }

    public String getConnectionParameterString() {
        return String.valueOf(giopConn);
    }

    /** Nothing to prepare: the channel's writer sends each message whole. */
    public void preWrite(boolean responseExpected) {
    }

    /** Nothing to prepare: the channel's reader is always reading. */
    public void preReply() {
    }

    public Object getConnectionData() {
        return giopConn;
    }

    public String toString() {
        return getConnectionParameterString();
    }
}
