/*
 * Small stand-in for the hosting server's buffer pool manager. It keeps no pools: allocate and
 * wrap make heap java.nio buffers, and release leaves them to the garbage collector.
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public final class WsByteBufferPoolManagerImpl {

    private static final WsByteBufferPoolManagerImpl REF = new WsByteBufferPoolManagerImpl();

    private WsByteBufferPoolManagerImpl() {
    }

    public static WsByteBufferPoolManagerImpl getRef() {
        return REF;
    }

    /** A buffer of the given capacity, position 0, limit = capacity. */
    public WsByteBuffer allocate(int capacity) {
        return new WsByteBufferImpl(java.nio.ByteBuffer.allocate(capacity));
    }

    /** A buffer over the array itself (no copy), position 0, limit = length. */
    public WsByteBuffer wrap(byte[] data) {
        return new WsByteBufferImpl(java.nio.ByteBuffer.wrap(data));
    }
}
