/*
 * A small pool of the byte arrays that output streams start with. A stream takes a buffer when it
 * is made and gives it back through releaseBuffer; only buffers of the standard size are kept, a
 * bounded number of them, so a stream that grew its buffer simply lets the larger array go.
 */
package com.ibm.rmi.iiop;

import java.util.ArrayDeque;

public class BufferPool {

    /** Size of the buffers this pool hands out and keeps. */
    public static final int BUFFER_SIZE = 1024;

    /** At most this many free buffers are kept. */
    private static final int MAX_FREE = 32;

    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    /**
     * Returns a buffer of at least size bytes: a pooled one when size fits the standard size,
     * otherwise a new array. Its contents are not cleared.
     */
    public synchronized byte[] getBuffer(int size) {
        if (size <= BUFFER_SIZE) {
            byte[] b = free.poll();
            return b != null ? b : new byte[BUFFER_SIZE];
        }
        return new byte[size];
    }

    /** Takes a buffer back; arrays of another size, or beyond the pool's bound, are dropped. */
    public synchronized void releaseBuffer(byte[] buffer) {
        if (buffer != null && buffer.length == BUFFER_SIZE && free.size() < MAX_FREE) {
            free.push(buffer);
        }
    }
}
