/*
 * Told when a GIOP message write that was queued has completed or failed.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public interface GIOPWriteCompletedCallback {

    void complete(VirtualConnection vc, GIOPMessageContext message);

    void error(VirtualConnection vc, GIOPMessageContext message, IOException ioe);
}
