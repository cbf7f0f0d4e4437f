/*
 * A small stand-in for the hosting server's TCP channel: what a channel above TCP sees of one
 * connection - its read and write interfaces and its addresses.
 */
package com.ibm.wsspi.tcp.channel;

import java.net.InetAddress;

public interface TCPConnectionContext {

    TCPReadRequestContext getReadInterface();

    TCPWriteRequestContext getWriteInterface();

    InetAddress getRemoteAddress();

    int getRemotePort();

    InetAddress getLocalAddress();

    int getLocalPort();

    /** @return the SSL details, or null on a plain connection */
    SSLConnectionContext getSSLContext();
}
