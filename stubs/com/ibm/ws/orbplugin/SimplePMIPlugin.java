/*
 * A small stand-in for the hosting server's performance-monitoring plugin of the ORB: it takes
 * the ORB's calls on requests served and client requests marshalled, and keeps nothing, since no
 * monitor here reads them.
 */
package com.ibm.ws.orbplugin;

import com.ibm.CORBA.iiop.PMIPlugin;

public class SimplePMIPlugin implements PMIPlugin {

    public void newRequest() {
    }

    public void requestCompleted() {
    }

    public void postRequestMarshalling(long millis) {
    }
}
