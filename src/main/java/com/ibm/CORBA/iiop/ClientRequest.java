/*
 * A client request as the client delegate sees it: the output stream the stub marshals its
 * arguments into, plus sending (invoke, reInvoke to another target) and the retry bookkeeping
 * that survives a remarshal.
 */
package com.ibm.CORBA.iiop;

public interface ClientRequest {

    /** Sends the request and waits for the reply; null for a one-way request. */
    ClientResponse invoke();

    boolean isOneWay();

    int getRetryCount();

    void incRetryCount();

    void setRetryCount(int count);

    void setRetryIOR(IOR ior);

    IOR getRetryIOR();

    /** Sends the already marshalled request again, to the given target. */
    void reInvoke(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
