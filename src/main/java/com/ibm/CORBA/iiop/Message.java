/*
 * The view of a GIOP message that code outside the message classes needs: the GIOP version,
 * message type, byte order, fragment flag, size and request id read from or written to the
 * 12-byte GIOP header and the message-specific header that follows it.
 */
package com.ibm.CORBA.iiop;

public interface Message {

    /** True for GIOP 1.0 and 1.1. */
    boolean preGIOP12();

    int getRequestId();

    /** The GIOP message type octet (0 Request ... 7 Fragment). */
    int getType();

    /** For a parsed message, the full length including the 12 header bytes. */
    int getSize();

    boolean isFragmentToFollow();

    boolean isLittleEndian();

    byte getGIOPMajor();

    byte getGIOPMinor();
}
