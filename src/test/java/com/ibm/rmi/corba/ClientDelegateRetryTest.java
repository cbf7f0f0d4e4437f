/*
 * A request whose first send fails on a connection the server has closed is resent once on a
 * new connection; the call then ends with the reply of that resend.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportService;

/**
 * The class-wide 20-second timeout is the only bound on the polling loops in the test, which would
 * otherwise spin forever if a connection never went away.
 */
@Timeout(value = 20, unit = TimeUnit.SECONDS)
class ClientDelegateRetryTest {

    /**
     * Each call's string argument is put on notes, so the test can see which requests reached the
     * servant and how many times.
     */
    static class Servant extends ObjectImpl implements InvokeHandler {
        final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

        public String[] _ids() {
            return new String[] { "IDL:test/Note:1.0" };
        }

        /**
         * Reads the single string argument and answers with an empty normal reply from
         * createReply.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            notes.add(in.read_string());
            return rh.createReply();
        }
    }

    /**
     * Each call builds a separate ORB instance, so server and client get their own transports and
     * connection tables.
     */
    static org.omg.CORBA.ORB orb() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty("com.ibm.CORBA.LocalHost", "localhost");
        p.setProperty("com.ibm.CORBA.RequestRetriesCount", "2");
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    /**
     * The casts succeed only if the ORB class extends com.ibm.rmi.iiop.ORB and its transport is a
     * TransportService; otherwise a ClassCastException ends the test.
     */
    static TransportService transport(org.omg.CORBA.ORB orb) {
        return (TransportService) ((ORB) orb).getTransport();
    }

    @Test
    void resendAfterFailedSendReturnsItsReply() throws Exception {
        org.omg.CORBA.ORB server = orb(), client = orb();
        try {
            Servant s = new Servant();
            server.connect(s);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(s));
            OutputStream out = stub._request("note", true);
            out.write_string("1");
            // This first call opens the connection; take blocks until the servant has run.
            stub._invoke(out);
            assertEquals("1", s.notes.take());
            // marshalled while the server closes its idle connection (GIOP CloseConnection)
            out = stub._request("note", true);
            out.write_string("2");
            // Each server connection is left alone while it is busy and still open, and cleanUp
            // runs only once it is idle or already closed.
            for (Connection c : transport(server).getConnectionTable().getConnections()) {
                while (c.isBusy() && !c.isClosed()) {
                    Thread.sleep(10);
                }
                c.cleanUp();
            }
            // The invoke waits until the client's table is empty, so it starts only after the
            // client has dropped the connection the request was marshalled on.
            while (!transport(client).getConnectionTable().getConnections().isEmpty()) {
                Thread.sleep(10);
            }
            stub._invoke(out);
            assertEquals("2", s.notes.take());
            // No second "2" may arrive within 200 ms: the request must have reached the servant
            // exactly once.
            assertEquals(null, s.notes.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            // With false, shutdown does not wait for requests in progress to complete.
            client.shutdown(false);
            server.shutdown(false);
        }
    }
}
