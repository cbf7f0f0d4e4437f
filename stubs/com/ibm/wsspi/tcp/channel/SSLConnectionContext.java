/*
 * A small stand-in for the hosting server's TCP channel: the SSL details of a secure connection.
 * The stand-in channel opens plain sockets only, so no connection has one.
 */
package com.ibm.wsspi.tcp.channel;

public interface SSLConnectionContext {
}
