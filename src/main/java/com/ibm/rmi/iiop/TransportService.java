/*
 * The ORB's plain-socket transport. Outbound: opens a java.net.Socket to the endpoint, builds
 * the client Connection over it and keeps it in the connection table for reuse. Inbound: a
 * listener thread accepts sockets (on an ephemeral port unless the ORB names one; IORs name
 * this host unless the ORB names another) and builds server Connections. Each connection gets
 * a reader thread that runs doReaderWorkOnce until the connection is closed. Once a hosting
 * server has told the ORB to use the channel framework, connections are opened and accepted
 * through the GIOP channel (GIOPChannelTransport) instead, which reads their messages.
 */
package com.ibm.rmi.iiop;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.GIOPChannelTransport;

public class TransportService implements TransportInterface {

    private static final String CLASS = TransportService.class.getName();

    private final ORB orb;
    private final ConnectionTable table = new ConnectionTable();
    private ServerSocket listener;
    private String host;
    /** Used instead of sockets once a hosting server has told the ORB to use the channel framework. */
    private GIOPChannelTransport channel;
    /**
     * Guards the listener, the host name and the channel transport. It is not this object's
     * lock, which getConnection holds while it waits on a connection: a thread holding that
     * connection may need the listener (to build an IOR) at the same time.
     */
    private final Object endpointLock = new Object();

    public TransportService(ORB orb) {
        this.orb = orb;
    }

    public ConnectionTable getConnectionTable() {
        return table;
    }

    /** Whether GIOP messages are traced (the ORB's comm trace setting). */
    public boolean isCommTraceEnabled() {
        return orb.CommTraceIsEnabled();
    }

    @Override
    public synchronized Connection getConnection(String host, int port) {
        int multiplicity = orb.getConnectionMultiplicity();
        Connection conn = table.get(host, port, multiplicity);
        if (conn != null && !conn.isClosed()) {
            return conn;
        }
        try {
            conn = orb.useChannelFramework() ? channel().connect(host, port) : open(new Socket(host, port), false);
        } catch (IOException e) {
            throw commFailure("cannot connect to " + host + ":" + port, e);
        }
        table.putOutbound(host, port, conn);
        // With more than one connection per endpoint, a new connection is taken by its request.
        if (multiplicity > 1 && conn.checkAndGrab()) {
            conn.incrementUseCount();
        }
        return conn;
    }

    public static COMM_FAILURE commFailure(String what, Exception e) {
        COMM_FAILURE cf = new COMM_FAILURE(what + ": " + e, 1229124368, CompletionStatus.COMPLETED_NO);
        cf.initCause(e);
        return cf;
    }

    private Connection open(Socket s, boolean isServer) {
        try {
            s.setTcpNoDelay(true);
            SocketTransportConnection tc = new SocketTransportConnection(s, table);
            Connection conn = new Connection(orb, orb.getServerGIOP(), isServer);
            tc.setConnection(conn);
            conn.setStreams(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()), tc);
            Thread reader = new Thread(() -> readLoop(conn), "ORB reader " + tc);
            reader.setDaemon(true);
            reader.start();
            return conn;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException e2) {
                // nothing more to close
            }
            throw commFailure("cannot use socket " + s, e);
        }
    }

    /** Reads until the connection is closed; a read failure has closed it already. */
    private static void readLoop(Connection conn) {
        try {
            while (!conn.isClosed()) {
                conn.doReaderWorkOnce();
            }
        } catch (Exception e) {
            Trc.warn(e, CLASS, "readLoop");
        }
    }

    @Override
    public String getHost() {
        synchronized (endpointLock) {
            if (host == null) {
                host = orb.getORBServerHost();
            }
            if (host == null) {
                try {
                    host = InetAddress.getLocalHost().getHostName();
                } catch (IOException e) {
                    host = InetAddress.getLoopbackAddress().getHostName();
                }
            }
            return host;
        }
    }

    @Override
    public int startListener() {
        synchronized (endpointLock) {
            try {
                if (orb.useChannelFramework()) {
                    return channel().listen(orb.getListenerPort());
                }
                if (listener == null) {
                    listener = new ServerSocket(orb.getListenerPort());
                    ServerSocket ss = listener;
                    Thread t = new Thread(() -> acceptLoop(ss), "ORB listener " + ss.getLocalPort());
                    t.setDaemon(true);
                    t.start();
                }
                return listener.getLocalPort();
            } catch (IOException e) {
                throw commFailure("cannot listen", e);
            }
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                table.putInbound(open(s, true));
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    Trc.warn(e, CLASS, "acceptLoop");
                }
            } catch (RuntimeException e) {
                Trc.warn(e, CLASS, "acceptLoop");
            }
        }
    }

    /** The channel-framework transport, made when the ORB first uses it. */
    private GIOPChannelTransport channel() {
        synchronized (endpointLock) {
            if (channel == null) {
                channel = new GIOPChannelTransport(orb, table);
            }
            return channel;
        }
    }

    /**
     * Closes the listener and all connections; with wait, each connection once the requests
     * it carries have completed.
     */
    public void shutdown(boolean wait) {
        synchronized (endpointLock) {
            if (channel != null) {
                channel.shutdown();
            }
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException e) {
                    // already closed
                }
                listener = null;
            }
        }
        for (Connection c : table.getConnections()) {
            // cleanUp refuses a connection that is busy with a request.
            while (true) {
                try {
                    c.cleanUp();
                    break;
                } catch (Exception busy) {
                    if (!wait || c.isClosed()) {
                        c.purge_calls();
                        break;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    wait = false;
                }
            }
        }
    }
}
