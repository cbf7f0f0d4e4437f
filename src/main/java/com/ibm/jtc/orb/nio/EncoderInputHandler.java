/*
 * An input stream over channel data: the ORB's encoder input stream whose reader takes its bytes
 * from a buffer handler attached with setDataHandler (a subclass detaches it again), so one
 * instance can decode many pieces of data one after the other.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.EncoderInputStream;

public class EncoderInputHandler extends EncoderInputStream {

    private static final long serialVersionUID = 0L;

    protected EncoderInputHandler() {
        super();
    }

    /**
     * Attaches the data to decode; reading starts at its first byte, big-endian.
     * @return the handler attached before, or null
     */
    public BufferHandler setDataHandler(BufferHandler handler) {
        return reader.setDataHandler(handler);
    }
}
