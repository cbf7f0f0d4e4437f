/*
 * When the channel's message reader may hand the reading of the next message to another thread:
 * EARLY before the current message is parsed and routed, LATE never (the reading thread routes
 * each message in arrival order and then reads the next one).
 */
package com.ibm.CORBA.channel.giop;

public enum GIOPReadSchedulingPolicy {
    EARLY,
    LATE
}
