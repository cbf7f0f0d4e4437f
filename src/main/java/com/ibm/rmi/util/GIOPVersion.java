/*
 * A GIOP protocol version (major.minor) and the features that depend on it. The three versions
 * in use, 1.0 to 1.2, are shared instances.
 */
package com.ibm.rmi.util;

public final class GIOPVersion {

    private static final GIOPVersion[] V1 = {
        new GIOPVersion((byte) 1, (byte) 0), new GIOPVersion((byte) 1, (byte) 1), new GIOPVersion((byte) 1, (byte) 2)
    };

    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        if (major == 1 && minor >= 0 && minor < V1.length) {
            return V1[minor];
        }
        return new GIOPVersion(major, minor);
    }

    /**
     * The RMICustomMaxStreamFormat service context (id 17, custom marshal stream format 2 of the
     * Java-to-IDL mapping) is sent from GIOP 1.2 on; earlier versions only know format 1.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion() {
        return major > 1 || (major == 1 && minor >= 2);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
