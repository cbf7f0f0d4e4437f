/*
 * The CDR reader behind a GIOP encoder input handler: it decodes the channel data attached to
 * its handler.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.CDRInputStream;

public class GIOPCDRInputHandler extends CDRInputStream {

    public GIOPCDRInputHandler(GIOPEncoderInputHandler handler) {
        super(handler);
    }
}
