/*
 * A small stand-in for the hosting server's TCP channel: told when a read that did not complete
 * at once has completed or failed.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public interface TCPReadCompletedCallback {

    void complete(VirtualConnection vc, TCPReadRequestContext rrc);

    void error(VirtualConnection vc, TCPReadRequestContext rrc, IOException ioe);
}
