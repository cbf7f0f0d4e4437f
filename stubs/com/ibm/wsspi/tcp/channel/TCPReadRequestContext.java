/*
 * A small stand-in for the hosting server's TCP channel: the read side of one connection.
 * read asks for at least numBytes more bytes. It returns the virtual connection when they were
 * read at once, or null when the callback will be told later. The bytes are found in getBuffers,
 * each buffer left as filled (position at the end of its data, not flipped). Setting the buffers
 * to null with a JIT allocate size makes the next read use a fresh buffer of at least that size.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public interface TCPReadRequestContext {

    VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout);

    WsByteBuffer[] getBuffers();

    void setBuffers(WsByteBuffer[] buffers);

    void setJITAllocateSize(int size);
}
