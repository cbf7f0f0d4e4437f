/*
 * Location service plugin: when a hosting server hands one to the ORB, a server connection asks it,
 * for each incoming request or locate request, whether the object key should be served elsewhere.
 */
package com.ibm.CORBA.iiop;

public interface LSDPlugin extends Plugin {

    /**
     * Returns the IOR the client should be forwarded to for this object key, or null to serve the
     * request here. remoteHost and remotePort name the client's end of the connection.
     */
    IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
