/*
 * Small stand-in for the hosting server's channel framework version: the level string the ORB
 * reports beside its own (com.ibm.rmi.util.Version.CFW_VERSION).
 */
package com.ibm.ws.channel.framework;

public final class Version {

    /** Level of this stand-in channel framework. */
    public static final String versionString = "stand-in 1.0";

    private Version() {
    }
}
