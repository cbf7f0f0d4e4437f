/*
 * A received Request as the connection serves it: one-way or not, interceptor start points,
 * and the replies the connection itself builds for it (system exception, addressing mode).
 * The request handler reads the operation and arguments from the same object.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

public interface ServerRequestReader {

    boolean isOneWay();

    /** Runs the server-side request interception start points. */
    void runInterceptors();

    /** A NEEDS_ADDRESSING_MODE reply asking the client for this addressing disposition. */
    OutputStream createNeedsAddressingMode(short addressingDisposition);

    /** True when an interceptor start point already raised an exception or a forward. */
    boolean hasException();

    /** True when the reply is sent later, by the code that finishes the request. */
    boolean needsDelayedProcessing();

    OutputStream createDummyExceptionResponse(SystemException ex);

    OutputStream createSystemExceptionResponse(SystemException ex);
}
