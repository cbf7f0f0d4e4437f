/*
 * A small stand-in for the hosting server's TCP channel: the write side of one connection.
 * write sends the remaining bytes of the buffers set before, blocking until they are sent.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;

public interface TCPWriteRequestContext {

    void setBuffers(WsByteBuffer[] buffers);

    /**
     * @return the number of bytes written
     */
    long write(long numBytes, int timeout) throws IOException;
}
