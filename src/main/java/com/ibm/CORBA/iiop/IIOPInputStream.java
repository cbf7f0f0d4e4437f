/*
 * An input stream that arrived over a GIOP connection and can name that connection, so callers
 * can read and update the per-connection partner state (version, addressing, codebase).
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

public interface IIOPInputStream {

    Connection getConnection();
}
