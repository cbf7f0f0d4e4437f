/*
 * The transport's table of open connections: outbound ones by endpoint (host:port), so a
 * second request to the same endpoint reuses the connection, and inbound ones accepted by the
 * listener. A closed connection removes itself.
 */
package com.ibm.rmi.iiop;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;

public class ConnectionTable {

    private final Map<String, Connection> outbound = new HashMap<>();
    private final Set<Connection> all = new LinkedHashSet<>();

    static String endpoint(String host, int port) {
        return host + ":" + port;
    }

    /** The open outbound connection to host:port, or null. */
    public synchronized Connection get(String host, int port) {
        return outbound.get(endpoint(host, port));
    }

    public synchronized void putOutbound(String host, int port, Connection conn) {
        outbound.put(endpoint(host, port), conn);
        all.add(conn);
    }

    public synchronized void putInbound(Connection conn) {
        all.add(conn);
    }

    public synchronized void removeConnection(Connection conn) {
        outbound.values().removeIf(c -> c == conn);
        all.remove(conn);
    }

    public synchronized List<Connection> getConnections() {
        return new ArrayList<>(all);
    }
}
