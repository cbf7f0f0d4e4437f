/*
 * The ORB side of one outbound call on the channel path: released (destroy) once the reply, or
 * the failure, of the call was handled.
 */
package com.ibm.CORBA.channel.orb;

public interface CallLink {

    /** Releases the call; reason is null when it ended normally. */
    void destroy(Exception reason);
}
