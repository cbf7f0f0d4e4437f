/*
 * Identifies an outbound GIOP connection of a hosting server's client chain; the chain's virtual
 * connection factory names the chain.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

public interface GIOPConnectionKey {

    VirtualConnectionFactory getVirtualConnectionFactory();
}
