/*
 * Signals a GIOP header this ORB cannot take: bad magic, a version above the highest it speaks,
 * or too few octets for a header. The connection answers it with a MessageError. It is an
 * IOException, since it arises while framing messages off a byte stream.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;

public class GIOPVersionException extends IOException {

    private static final long serialVersionUID = 1L;

    public GIOPVersionException(String msg) {
        super(msg);
    }
}
