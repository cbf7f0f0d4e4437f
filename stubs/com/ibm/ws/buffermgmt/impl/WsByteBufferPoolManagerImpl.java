/*
 * Small stand-in for the hosting server's buffer pool manager. It keeps no pools: wrap makes
 * heap java.nio buffers, and release leaves them to the garbage collector.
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

    /** A buffer over the array itself (no copy), position 0, limit = length. */
    public WsByteBuffer wrap(byte[] data) {
        return new WsByteBufferImpl(java.nio.ByteBuffer.wrap(data));
    }
}
