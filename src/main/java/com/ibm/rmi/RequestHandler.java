/*
 * Where the connection hands a received request: the server's dispatcher, which finds the
 * servant of the object key and runs the operation, and answers LocateRequests.
 */
package com.ibm.rmi;

import org.omg.CORBA.portable.OutputStream;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.ServerRequestReader;

public interface RequestHandler {

    /** Dispatches the request and returns its reply stream. */
    OutputStream process(ServerRequestReader request);

    /** Null when the object is here, else the IOR it moved to. */
    IOR locate(ObjectKey key);
}
