/*
 * A small stand-in for the hosting server's TCP channel: a named inbound channel that listens on
 * a port and hands each accepted socket, as a TCPConnection, to the channel above it; and the
 * outbound connect of a client chain.
 */
package com.ibm.wsspi.tcp.channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class TCPChannel {

    private final String name;
    private ServerSocket serverSocket;

    public TCPChannel(String name) {
        this.name = name;
    }

    public String getChannelName() {
        return name;
    }

    /**
     * Listens on the given host (null for every local address) and port (0 for an ephemeral one)
     * and calls acceptor on a daemon thread for every accepted connection.
     * @return the port listened on
     */
    public synchronized int start(String host, int port, final Consumer<TCPConnection> acceptor) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        serverSocket = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                Socket s;
                try {
                    s = ss.accept();
                } catch (IOException e) {
                    return;
                }
                try {
                    acceptor.accept(new TCPConnection(s));
                } catch (IOException | RuntimeException e) {
                    try {
                        s.close();
                    } catch (IOException ignore) {
                        // nothing more to do for this socket
                    }
                }
            }
        }, name + "-accept");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Stops accepting; connections already made stay open. */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
    }

    /** Opens an outbound connection; timeoutMillis 0 waits without limit. */
    public static TCPConnection connect(String host, int port, int timeoutMillis) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), Math.max(timeoutMillis, 0));
            return new TCPConnection(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }
}
