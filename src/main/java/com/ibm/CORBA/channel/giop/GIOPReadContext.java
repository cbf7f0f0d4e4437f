/*
 * Base of the channel's GIOP message reader. The reader stands in for the TCP read interface of
 * its GIOP connection and is the callback of the TCP reads it issues, and it is the input stream
 * the ORB's Connection keeps. Messages are pushed from the reader into the ORB; nothing pulls
 * bytes through these entry points, so each refuses.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.InputStream;

public abstract class GIOPReadContext extends InputStream implements TCPReadRequestContext, TCPReadCompletedCallback {

    private static final String PUSH_ONLY = "GIOP messages are delivered by the channel's message reader";

    protected GIOPReadContext() {
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException(PUSH_ONLY);
    }

    public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout) {
        throw new UnsupportedOperationException(PUSH_ONLY);
    }

    public WsByteBuffer[] getBuffers() {
        throw new UnsupportedOperationException(PUSH_ONLY);
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        throw new UnsupportedOperationException(PUSH_ONLY);
    }

    public void setJITAllocateSize(int size) {
        throw new UnsupportedOperationException(PUSH_ONLY);
    }
}
