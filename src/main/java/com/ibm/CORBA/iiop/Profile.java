/*
 * An IIOP profile of an object reference: the GIOP version, the host and port to connect to,
 * the object key, and the tagged components of the profile body.
 */
package com.ibm.CORBA.iiop;

public interface Profile {

    String getHost();

    int getPort();

    ObjectKey getObjectKeyObject();

    byte getGIOPMajor();

    byte getGIOPMinor();

    /** The code sets the server supports (TAG_CODE_SETS), or null when the profile has none. */
    CodeSetComponentInfo getCodeSetComponentInfo();
}
