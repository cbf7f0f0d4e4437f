/*
 * The GIOP engine of the channel path as the channel's ORB helper names it. The helper keeps a
 * field of this type but never uses it: the work is done by GIOPConnection, the message reader
 * and writer, and the ORB's Connection.
 */
package com.ibm.rmi.iiop;

public final class GIOPImpl {

    private GIOPImpl() {
    }
}
