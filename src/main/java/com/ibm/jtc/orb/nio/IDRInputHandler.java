/*
 * Marks a reader of channel data that decodes IDR rather than CDR. IDR is used only when schema
 * use is agreed with the partner, which this ORB never turns on.
 */
package com.ibm.jtc.orb.nio;

public interface IDRInputHandler {
}
