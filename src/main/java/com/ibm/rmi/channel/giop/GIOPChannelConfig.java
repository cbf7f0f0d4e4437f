/*
 * The settings a GIOP channel's connections share: the ORB they serve and the size of the
 * buffers their reads ask the TCP channel for (the ORB's buffer size).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.ORB;

public class GIOPChannelConfig {

    private final ORB orb;
    private final int bufferSize;

    public GIOPChannelConfig(ORB orb) {
        this.orb = orb;
        this.bufferSize = orb.getBufferSize();
    }

    public ORB getOrb() {
        return orb;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
