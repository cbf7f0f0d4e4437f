/*
 * Small stand-in for the hosting server's buffer manager: a pooled byte buffer. This stand-in
 * has the java.nio.ByteBuffer semantics of the members the ORB calls; its buffers are plain heap
 * buffers made by WsByteBufferPoolManagerImpl.
 */
package com.ibm.wsspi.buffermgmt;

public interface WsByteBuffer {

    int remaining();

    int position();

    WsByteBuffer position(int newPosition);

    WsByteBuffer flip();

    WsByteBuffer duplicate();

    WsByteBuffer slice();

    byte get(int index);

    WsByteBuffer get(byte[] dst, int offset, int length);

    /** Gives the buffer back to its pool; the buffer must not be used afterwards. */
    void release();
}
