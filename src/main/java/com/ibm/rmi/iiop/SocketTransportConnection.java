/*
 * The plain-socket transport of one connection: its socket, endpoints and, when the
 * connection closes, its removal from the connection table and the closing of the socket.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;
import java.net.Socket;

import com.ibm.CORBA.transport.SocketConnection;

public class SocketTransportConnection implements SocketConnection {

    private final Socket socket;
    private final ConnectionTable table;
    private Connection conn;

    public SocketTransportConnection(Socket socket, ConnectionTable table) {
        this.socket = socket;
        this.table = table;
    }

    void setConnection(Connection conn) {
        this.conn = conn;
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public String getLocalHost() {
        return socket.getLocalAddress().getHostAddress();
    }

    @Override
    public int getRemotePort() {
        return socket.getPort();
    }

    @Override
    public String getRemoteHost() {
        return socket.getInetAddress().getHostAddress();
    }

    /** Drops the connection from the table and closes the socket. */
    @Override
    public void removeConnection() {
        if (conn != null) {
            table.removeConnection(conn);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String getConnectionParameterString() {
        return "local=" + getLocalHost() + ":" + getLocalPort() + " remote=" + getRemoteHost() + ":" + getRemotePort();
    }

    /** Nothing to prepare: writes go straight to the socket. */
    @Override
    public void preWrite(boolean responseExpected) {
    }

    /** Nothing to prepare: the reader thread is already reading. */
    @Override
    public void preReply() {
    }

    @Override
    public Object getConnectionData() {
        return socket;
    }

    @Override
    public String toString() {
        return getConnectionParameterString();
    }
}
