/*
 * The version of the ORB at the other end of a connection, as learnt from its service contexts or
 * its IOR: major and minor ORB version, the "extended" flags word (bit 0x8 tells that the partner
 * can use a schema-driven encoding) and the highest RMI-IIOP stream format version it accepts.
 * Connections and input streams both answer these questions.
 */
package com.ibm.CORBA.iiop;

public interface PartnerVersion {

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    byte getStreamFormatVersion();
}
