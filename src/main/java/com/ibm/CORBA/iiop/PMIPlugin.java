/*
 * Performance-monitoring plugin: when a hosting server hands one to the ORB, the ORB reports to it
 * the requests a server connection serves and the time a client took to marshal a request.
 */
package com.ibm.CORBA.iiop;

public interface PMIPlugin extends Plugin {

    /** A server connection starts serving a request. */
    void newRequest();

    /** A server connection has finished serving a request. */
    void requestCompleted();

    /** A client request took the given milliseconds to marshal. */
    void postRequestMarshalling(long millis);
}
