/*
 * The GIOP 1.2 NEEDS_ADDRESSING_MODE reply as the client delegate asks for it: whether the
 * server demands another target addressing, and which disposition it wants.
 */
package com.ibm.rmi.iiop;

public interface ClientResponseReader {

    boolean isNeedsAddressingMode();

    short getAddressingDisposition();
}
