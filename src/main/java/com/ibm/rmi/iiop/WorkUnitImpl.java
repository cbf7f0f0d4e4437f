/*
 * One received request handed to the ORB's worker pool (when the ORB's work-queue setting is
 * on), so the connection's reader thread goes back to reading at once.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

public class WorkUnitImpl implements Runnable {

    private final RequestHandler handler;
    private final Connection conn;
    private final IIOPReader reader;

    public WorkUnitImpl(RequestHandler handler, Connection conn, IIOPReader reader) {
        this.handler = handler;
        this.conn = conn;
        this.reader = reader;
    }

    @Override
    public void run() {
        conn.requestBegins();
        try {
            conn.doWork(handler, reader);
        } finally {
            conn.requestEnds();
        }
    }
}
