/*
 * A small stand-in for the hosting server's channel framework: the factory of outbound virtual
 * connections of one named chain. The ORB uses only the chain name.
 */
package com.ibm.wsspi.channel.framework;

public interface VirtualConnectionFactory {

    String getName();
}
