/*
 * Registry of the ORBs that serve the GIOP channel: one ORB for the whole JVM and one per chain
 * name. The ORB registers itself when it starts using the channel framework; code that has no
 * ORB at hand (message deserialization, plugins built by the framework) looks it up here.
 */
package com.ibm.CORBA.channel.giop;

import java.util.concurrent.ConcurrentHashMap;

public final class GIOPChannelHelper {

    private static volatile com.ibm.CORBA.iiop.ORB jvmOrb;
    private static final ConcurrentHashMap<String, com.ibm.CORBA.iiop.ORB> chainOrbs = new ConcurrentHashMap<>();

    private GIOPChannelHelper() {
    }

    /** @return the ORB of this JVM, or null if none registered */
    public static com.ibm.CORBA.iiop.ORB getOrb() {
        return jvmOrb;
    }

    /** @return the ORB registered for that chain, or null */
    public static com.ibm.rmi.iiop.ORB getOrb(String chainName) {
        return chainName == null ? null : chainOrbs.get(chainName);
    }

    /**
     * Registers orb for the chain; the first ORB registered also becomes the JVM's ORB.
     */
    public static synchronized void setOrb(String chainName, com.ibm.CORBA.iiop.ORB orb) {
        chainOrbs.put(chainName, orb);
        if (jvmOrb == null) {
            jvmOrb = orb;
        }
    }

    /**
     * Drops the chain's ORB; if it was the JVM's ORB, another registered ORB (or none) takes
     * its place.
     */
    public static synchronized void removeOrb(String chainName) {
        com.ibm.CORBA.iiop.ORB orb = chainOrbs.remove(chainName);
        if (orb != null && orb == jvmOrb) {
            jvmOrb = chainOrbs.values().stream().findFirst().orElse(null);
        }
    }
}
