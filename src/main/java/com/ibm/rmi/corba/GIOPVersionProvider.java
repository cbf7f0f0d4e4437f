/*
 * Something that knows the highest GIOP minor version an ORB speaks (major is always 1). Message
 * readers refuse messages of a higher version with a MessageError.
 */
package com.ibm.rmi.corba;

public interface GIOPVersionProvider {

    /** Highest GIOP 1.x minor version supported. */
    byte getMaxGIOPMinor();
}
