/*
 * Second form of the location service plugin: takes the whole object key object instead of its
 * bytes. A server connection prefers this form when the plugin it was handed implements it.
 */
package com.ibm.CORBA.iiop;

public interface LSDPlugin_02 extends LSDPlugin {

    /**
     * Returns the IOR the client should be forwarded to for this object key, or null to serve the
     * request here.
     */
    IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
