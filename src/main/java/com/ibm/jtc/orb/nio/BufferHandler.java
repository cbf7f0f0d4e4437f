/*
 * The source of the bytes an input handler decodes: the channel buffers holding one piece of
 * GIOP data (a message, or a service context's encapsulation), read from their positions to
 * their limits.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public interface BufferHandler {

    WsByteBuffer[] getBuffers();
}
