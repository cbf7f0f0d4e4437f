/*
 * What a GIOP channel connection keeps about its requests: the ids of the requests it sent that
 * still wait for their reply, the received requests being routed or not yet answered, the received
 * messages still being continued by Fragment messages, and whether the peer has announced (GIOP
 * CloseConnection) that it answers no more. The channel plugin fails the waiting requests when
 * the connection closes, and joins each fragmented message before it is parsed.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestDataStore {

    private final Set<Integer> awaitingReply = ConcurrentHashMap.newKeySet();
    /** Received requests being routed, and received requests whose answer is not yet written. */
    private final AtomicInteger requestsInRouting = new AtomicInteger();
    private final Set<Integer> awaitingAnswer = ConcurrentHashMap.newKeySet();
    private volatile boolean closeConnectionReceived;
    /** Bytes so far of messages continued by Fragments, by request id. */
    private final Map<Integer, ByteArrayOutputStream> fragmented = new ConcurrentHashMap<>();

    /** The peer sent CloseConnection. */
    public void markCloseConnection(CloseConnectionMessageException cce) {
        closeConnectionReceived = true;
    }

    public boolean isCloseConnectionReceived() {
        return closeConnectionReceived;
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

    void requestRoutingBegins() {
        requestsInRouting.incrementAndGet();
    }

    void requestRoutingEnds() {
        requestsInRouting.decrementAndGet();
    }

    /** A received request or locate request is to be answered. */
    void addAwaitingAnswer(int requestId) {
        awaitingAnswer.add(requestId);
    }

    /** The answer (Reply or LocateReply) to that received request is being written. */
    void removeAwaitingAnswer(int requestId) {
        awaitingAnswer.remove(requestId);
    }

    boolean hasOutstandingWork() {
        return !awaitingReply.isEmpty() || !awaitingAnswer.isEmpty() || requestsInRouting.get() > 0;
    }

    /** A received message announced that Fragments continue it. */
    void beginFragmented(int requestId, byte[] firstPart) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(firstPart.length * 2);
        bytes.write(firstPart, 0, firstPart.length);
        fragmented.put(requestId, bytes);
    }

    /** @return the bytes so far of the message that request's Fragments continue, or null */
    ByteArrayOutputStream getFragmented(int requestId) {
        return fragmented.get(requestId);
    }

    void endFragmented(int requestId) {
        fragmented.remove(requestId);
    }
}
