/*
 * Small stand-in for the hosting server's buffer manager: a pooled byte buffer. This stand-in
 * has the java.nio.ByteBuffer semantics of the members the ORB calls; its buffers are plain heap
 * buffers made by WsByteBufferPoolManagerImpl.
 */
package com.ibm.wsspi.buffermgmt;

public interface WsByteBuffer {

    int remaining();

    boolean hasRemaining();

    int position();

    WsByteBuffer position(int newPosition);

    int limit();

    WsByteBuffer limit(int newLimit);

    int capacity();

    WsByteBuffer flip();

    WsByteBuffer clear();

    WsByteBuffer duplicate();

    WsByteBuffer slice();

    byte get();

    byte get(int index);

    WsByteBuffer get(byte[] dst, int offset, int length);

    WsByteBuffer put(byte[] src, int offset, int length);

    /** The java.nio buffer behind this one. */
    java.nio.ByteBuffer getWrappedByteBuffer();

    /** Gives the buffer back to its pool; the buffer must not be used afterwards. */
    void release();
}
