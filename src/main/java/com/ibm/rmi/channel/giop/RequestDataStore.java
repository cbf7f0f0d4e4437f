/*
 * What a GIOP channel connection keeps about its requests: the ids of the requests it sent that
 * still wait for their reply, the number of received requests being served, and whether the peer
 * has announced (GIOP CloseConnection) that it answers no more. The channel plugin fails the
 * waiting requests when the connection closes.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestDataStore {

    private final Set<Integer> awaitingReply = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requestsInService = new AtomicInteger();
    private volatile CloseConnectionMessageException closeConnection;

    /** The peer sent CloseConnection. */
    public void markCloseConnection(CloseConnectionMessageException cce) {
        closeConnection = cce;
    }

    public boolean isCloseConnectionReceived() {
        return closeConnection != null;
    }

    void addAwaitingReply(int requestId) {
        awaitingReply.add(requestId);
    }

    /** @return true if the request was waiting */
    boolean removeAwaitingReply(int requestId) {
        return awaitingReply.remove(requestId);
    }

    /** Removes and returns the ids of all waiting requests. */
    Integer[] takeAwaitingReplies() {
        Integer[] ids = awaitingReply.toArray(new Integer[0]);
        for (Integer id : ids) {
            awaitingReply.remove(id);
        }
        return ids;
    }

    void requestServiceBegins() {
        requestsInService.incrementAndGet();
    }

    void requestServiceEnds() {
        requestsInService.decrementAndGet();
    }

    boolean hasOutstandingWork() {
        return !awaitingReply.isEmpty() || requestsInService.get() > 0;
    }
}
