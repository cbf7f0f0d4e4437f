/*
 * The transport's table of open connections: outbound ones by endpoint (host:port), so later
 * requests to the same endpoint reuse them, and inbound ones accepted by the listener. When
 * the ORB allows more than one connection per endpoint, a request takes a free one, else a new
 * one while fewer than that many are open, else shares the least used. A closed connection
 * removes itself.
 */
package com.ibm.rmi.iiop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionTable {

    private final Map<String, List<Connection>> outbound = new HashMap<>();
    /** Per endpoint, the connections no request is being written on (multiplicity > 1). */
    private final Map<String, Queue<Connection>> free = new HashMap<>();
    private final Set<Connection> all = new LinkedHashSet<>();

    private static String endpoint(String host, int port) {
        return host + ":" + port;
    }

    /**
     * An outbound connection to host:port for one more request, or null when a new one should be
     * opened. With a multiplicity above 1 the connection is counted as used by the request until
     * the request has been written.
     */
    public synchronized Connection get(String host, int port, int multiplicity) {
        String ep = endpoint(host, port);
        List<Connection> open = outbound.get(ep);
        if (open == null || open.isEmpty()) {
            return null;
        }
        if (multiplicity <= 1) {
            return open.get(0);
        }
        for (Connection c; (c = free.get(ep).poll()) != null; ) {
            if (c.checkAndGrab()) {
                c.incrementUseCount();
                return c;
            }
        }
        if (open.size() < multiplicity) {
            return null;
        }
        Connection least = open.get(0);
        for (Connection c : open) {
            if (c.getUsage() < least.getUsage()) {
                least = c;
            }
        }
        least.incrementUseCount();
        return least;
    }

    public synchronized void putOutbound(String host, int port, Connection conn) {
        String ep = endpoint(host, port);
        outbound.computeIfAbsent(ep, k -> new ArrayList<>()).add(conn);
        conn.setFreeList(free.computeIfAbsent(ep, k -> new ConcurrentLinkedQueue<>()));
        all.add(conn);
    }

    public synchronized void putInbound(Connection conn) {
        all.add(conn);
    }

    public synchronized void removeConnection(Connection conn) {
        for (List<Connection> l : outbound.values()) {
            l.remove(conn);
        }
        for (Queue<Connection> q : free.values()) {
            q.remove(conn);
        }
        all.remove(conn);
    }

    public synchronized List<Connection> getConnections() {
        return new ArrayList<>(all);
    }
}
