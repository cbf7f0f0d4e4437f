/*
 * A byte array and the count of bytes in use at its front: the form in which a written message
 * is handed to a GIOP message context (Message.flushToMessageContext, Message.writeContext).
 */
package com.ibm.rmi.util.buffer;

public final class ByteBuffer {

    private final byte[] data;
    private final int length;

    public ByteBuffer(byte[] data, int length) {
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("length " + length + " outside 0.." + data.length);
        }
        this.data = data;
        this.length = length;
    }

    /** The backing array; only its first getLength() bytes are data. */
    public byte[] array() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
