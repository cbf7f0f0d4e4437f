/*
 * An IIOP profile of an object reference: the GIOP version, the host and port to connect to,
 * and the object key.
 */
package com.ibm.CORBA.iiop;

public interface Profile {

    String getHost();

    int getPort();

    ObjectKey getObjectKeyObject();

    byte getGIOPMajor();

    byte getGIOPMinor();
}
