/*
 * Small stand-in for the hosting server's pooled buffer: a WsByteBuffer over a java.nio.ByteBuffer.
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.nio.ByteBuffer;

final class WsByteBufferImpl implements WsByteBuffer {

    private final ByteBuffer buf;

    WsByteBufferImpl(ByteBuffer buf) {
        this.buf = buf;
    }

    public int remaining() {
        return buf.remaining();
    }

    public int position() {
        return buf.position();
    }

    public WsByteBuffer position(int newPosition) {
        buf.position(newPosition);
        return this;
    }

    public WsByteBuffer flip() {
        buf.flip();
        return this;
    }

    public WsByteBuffer duplicate() {
        return new WsByteBufferImpl(buf.duplicate());
    }

    public WsByteBuffer slice() {
        return new WsByteBufferImpl(buf.slice());
    }

    public byte get(int index) {
        return buf.get(index);
    }

    public WsByteBuffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    /**
     * Does nothing in this stub, unlike the server's pooled buffers, whose release gives the
     * buffer back to its pool.
     */
    public void release() {
        // heap buffer: nothing to give back
    }

    @Override
    public String toString() {
        return "WsByteBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity() + "]";
    }
}
