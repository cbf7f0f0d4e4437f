/*
 * The SendingContext CodeBase interface as the ORB uses it: the partner's run-time code base,
 * which answers the full value descriptions of value types the partner sends (CORBA 2.3,
 * SendingContext module). It is the OMG interface under the ORB's own package name.
 */
package com.ibm.org.omg.SendingContext;

public interface CodeBase extends org.omg.SendingContext.CodeBase {
}
