/*
 * The IDR reader behind a GIOP encoder input handler, chosen only when schema use is agreed with
 * the partner. It starts with no data; the handler attaches the channel data to decode.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.jtc.orb.nio.IDRInputHandler;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.IDRInputStream;

public class GIOPIDRInputHandler extends IDRInputStream implements IDRInputHandler {

    public GIOPIDRInputHandler(GIOPEncoderInputHandler handler) {
        super(new CDRInputStream(handler), handler);
    }
}
