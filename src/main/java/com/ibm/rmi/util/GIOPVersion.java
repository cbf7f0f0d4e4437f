/*
 * A GIOP protocol version (major.minor) and the features that depend on it.
 */
package com.ibm.rmi.util;

public final class GIOPVersion {

    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        return new GIOPVersion(major, minor);
    }

    /**
     * The RMICustomMaxStreamFormat service context (id 17, custom marshal stream format 2 of the
     * Java-to-IDL mapping) is sent from GIOP 1.2 on; earlier versions only know format 1.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion() {
        return major > 1 || (major == 1 && minor >= 2);
    }
}
