/*
 * A small stand-in for the hosting server's performance-monitoring plugin of the ORB: it counts
 * the requests served and the time spent marshalling client requests.
 */
package com.ibm.ws.orbplugin;

import com.ibm.CORBA.iiop.PMIPlugin;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SimplePMIPlugin implements PMIPlugin {

    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger completed = new AtomicInteger();
    private final AtomicInteger marshalled = new AtomicInteger();
    private final AtomicLong marshalMillis = new AtomicLong();

    public void newRequest() {
        started.incrementAndGet();
    }

    public void requestCompleted() {
        completed.incrementAndGet();
    }

    public void postRequestMarshalling(long millis) {
        marshalled.incrementAndGet();
        marshalMillis.addAndGet(millis);
    }

    public int getRequestsStarted() {
        return started.get();
    }

    public int getRequestsCompleted() {
        return completed.get();
    }

    public int getRequestsMarshalled() {
        return marshalled.get();
    }

    public long getMarshalMillis() {
        return marshalMillis.get();
    }
}
