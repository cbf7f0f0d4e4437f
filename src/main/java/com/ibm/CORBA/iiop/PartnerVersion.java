/*
 * The version of the ORB at the other end of a connection, as learnt from its service contexts or
 * its IOR: its major and minor ORB version. Connections and input streams both answer it.
 */
package com.ibm.CORBA.iiop;

public interface PartnerVersion {

    short getPartnerMajor();

    short getPartnerMinor();
}
