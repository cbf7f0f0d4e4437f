/*
 * Marks an object that a hosting server hands to the ORB to extend it (workload management,
 * performance monitoring, location service redirection). The ORB keeps every plugin it is handed
 * and answers getPlugin/getPlugins from them; the plugin kinds are the interfaces extending this.
 */
package com.ibm.CORBA.iiop;

public interface Plugin {
}
