/*
 * A small stand-in for the hosting server's channel framework: the link one channel of a chain
 * keeps for one connection. Only closing a connection is asked of it.
 */
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public interface ConnectionLink {

    /**
     * Closes the connection this link serves; e carries the reason, or is null for a normal close.
     */
    void close(VirtualConnection vc, Exception e);
}
