/*
 * The meeting point of a caller waiting for a reply and the reader thread that receives it.
 * The first response set wins (a reply stream or the SystemException that ends the call);
 * waiters are then woken.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

public class OutCallDesc {

    private Object response;

    public synchronized Object getResponse() {
        return response;
    }

    public synchronized boolean isResponseSet() {
        return response != null;
    }

    /** Keeps the first non-null response and wakes every waiter. */
    public synchronized void setResponse(Object r) {
        if (response == null && r != null) {
            response = r;
            notifyAll();
        }
    }

    /** Waits until a response is set or ms milliseconds pass; 0 waits without limit. */
    public synchronized void waitForResponse(long ms) throws InterruptedException {
        if (response == null) {
            wait(ms);
        }
    }

    public synchronized SystemException getResponseException() {
        return response instanceof SystemException ? (SystemException) response : null;
    }
}
