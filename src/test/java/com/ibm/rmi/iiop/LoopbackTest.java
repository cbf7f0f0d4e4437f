/*
 * Client and server both this ORB, over loopback sockets: replies, exceptions, one-way, the comm
 * trace, retries, locate and forward, fragments (and how a message is cut into them), shared
 * connections and closing.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.ws.orbplugin.SimpleLSDPlugin;

/**
 * Each test fails if it runs longer than 20 seconds. A hang in one of the blocking waits
 * (notes.poll, slow.await, or the loops that poll the connection tables) then shows up as a
 * failure instead of a stuck run.
 */
@Timeout(value = 20, unit = TimeUnit.SECONDS)
public class LoopbackTest {

    /**
     * The single repository id that both the servant and the stub report, so the client's
     * reference and the server's object agree on the type.
     */
    static final String[] IDS = { "IDL:test/Echo:1.0" };

    /**
     * The server-side object dispatches on the operation name in _invoke. Each case reads its
     * arguments from the request stream, then either returns a reply stream from the
     * ResponseHandler or throws. That is how the tests get normal replies, user exceptions, system
     * exceptions, a delay and a self-shutdown from one class.
     */
    static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * Strings received by one-way "note" calls. It is a blocking queue so the test thread can
         * wait, with a timeout, for a request that sends no reply.
         */
        final BlockingQueue<String> notes = new LinkedBlockingQueue<>();
        /**
         * How many more "busy" calls to refuse with TRANSIENT. It is volatile because the test
         * thread resets it while ORB threads decrement it.
         */
        volatile int busy = 2;
        /**
         * Released once a "slow" request has entered the servant, so a test can act while that
         * request is known to be in progress.
         */
        final java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        final String name;

        Servant(String name) {
            this.name = name;
        }

        public String[] _ids() {
            return IDS.clone();
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            switch (op) {
                case "echo": {
                    String s = in.read_string();
                    OutputStream out = rh.createReply();
                    // The servant's name prefixes the echoed text, so a test can tell which
                    // servant answered a call (see locateAndForward).
                    out.write_string(name + ":" + s);
                    return out;
                }
                case "note":
                    notes.add(in.read_string());
                    return rh.createReply();
                case "oops": {
                    // A user-exception reply: the body starts with the exception's repository id,
                    // then its members. The client gets an ApplicationException whose stream
                    // starts at that id.
                    OutputStream out = rh.createExceptionReply();
                    out.write_string("IDL:test/Oops:1.0");
                    out.write_string(in.read_string());
                    return out;
                }
                case "slow":
                    // Counted down before the sleep, so the waiting test knows the request will
                    // stay in the servant for the next 300 ms.
                    slow.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of dropping it; the reply is still
                        // returned.
                        Thread.currentThread().interrupt();
                    }
                    return rh.createReply();
                case "stop":
                    // Called with wait=true on an ORB thread that is inside a request;
                    // shutdownWaitsForTheRequestInProgress expects the client to get BAD_INV_ORDER
                    // for this.
                    _orb().shutdown(true);
                    return rh.createReply();
                case "crash":
                    // A plain runtime exception from the servant; the client receives it as
                    // UNKNOWN.
                    throw new IllegalStateException("crash");
                case "busy":
                    // Post-decrement: with busy = 2, the first call sees 2 and the second sees 1,
                    // and both throw. The third sees 0 and replies, leaving busy at -1.
                    if (busy-- > 0) {
                        throw new TRANSIENT("busy", 0, CompletionStatus.COMPLETED_NO);
                    }
                    return rh.createReply();
                default:
                    // Any other operation name sends BAD_OPERATION back to the client.
                    throw new BAD_OPERATION(op);
            }
        }
    }

    /** A hand-written stub: marshal, invoke, remarshal when asked. */
    public static class Stub extends ObjectImpl {
        public String[] _ids() {
            return IDS.clone();
        }

        /**
         * Loops until _invoke returns. On each RemarshalException it starts a fresh _request and
         * writes the arguments again through the consumer. That is why arguments come as a
         * Consumer and are not written once. For a one-way request, _invoke here returns null.
         */
        public InputStream call(String op, boolean twoWay, Consumer<OutputStream> args) throws ApplicationException {
            while (true) {
                try {
                    OutputStream out = _request(op, twoWay);
                    args.accept(out);
                    return _invoke(out);
                } catch (RemarshalException e) {
                    // again
                }
            }
        }

        public String echo(String s) throws ApplicationException {
            return call("echo", true, o -> o.write_string(s)).read_string();
        }
    }

    /**
     * The two ORBs a test uses. start() creates them, or a test builds them directly; stop() shuts
     * both down after every test.
     */
    org.omg.CORBA.ORB server, client;

    /**
     * Builds an ORB of this implementation bound to localhost. The settings are name/value pairs,
     * and each name gets "com.ibm.CORBA." in front, so ("FragmentSize", "64") sets
     * com.ibm.CORBA.FragmentSize=64. An odd count of settings throws
     * ArrayIndexOutOfBoundsException.
     */
    static org.omg.CORBA.ORB orb(String... settings) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty("com.ibm.CORBA.LocalHost", "localhost");
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty("com.ibm.CORBA." + settings[i], settings[i + 1]);
        }
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    Stub stub(org.omg.CORBA.Object target) {
        Stub s = new Stub();
        // The target goes out as a stringified IOR from the server ORB and is read back by the
        // client ORB. The stub's delegate therefore belongs to the client ORB and calls over the
        // socket, not in process.
        s._set_delegate(((ObjectImpl) client.string_to_object(server.object_to_string(target)))._get_delegate());
        return s;
    }

    void start(String... settings) {
        server = orb(settings);
        client = orb(settings);
    }

    /**
     * Runs after every test, even ones that already shut the server down or called stop() midway
     * and restarted (commTraceDumpsEachMessageOnceEachWay).
     */
    @AfterEach
    void stop() {
        client.shutdown(false);
        server.shutdown(false);
    }

    @Test
    void replyAndOneWay() throws Exception {
        start();
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        assertEquals("a:hello", stub.echo("hello"));
        // A one-way call returns null at once, so the note is then awaited on the servant's queue
        // for up to 5 seconds.
        assertEquals(null, stub.call("note", false, o -> o.write_string("one-way")));
        assertEquals("one-way", s.notes.poll(5, TimeUnit.SECONDS));
        assertEquals("a:again", stub.echo("again"));
        // the code sets the client chose from the IOR reached the server's connection
        Connection conn = ((TransportService) ((ORB) server).getTransport()).getConnectionTable().getConnections().get(0);
        assertEquals(0x00010001, conn.getCharCodeSet());
        assertEquals(0x00010109, conn.getWCharCodeSet());
    }

    @Test
    void commTraceDumpsEachMessageOnceEachWay() throws Exception {
        List<String> dumps = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.logging.Handler h = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) {
                String[] lines = r.getMessage().split("\\R"); // title, the two ends, the GIOP header
                // Records the title plus the second comma-separated field of the header line,
                // giving entries such as "Outgoing GIOP message: Request".
                dumps.add(lines[0] + ": " + lines[2].split(", ")[1]);
            }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.ibm.rmi.ras.Trace");
        log.addHandler(h);
        try {
            start();
            Servant s = new Servant("a");
            server.connect(s);
            assertEquals("a:quiet", stub(s).echo("quiet"));
            // With CommTrace left unset, the echo logs nothing.
            assertEquals(List.of(), dumps);
            stop();
            start("CommTrace", "true");
            server.connect(s);
            assertEquals("a:traced", stub(s).echo("traced"));
            // Sorted because client and server threads log in no fixed order. One request and one
            // reply, each seen leaving and arriving, give exactly four entries.
            dumps.sort(null);
            assertEquals(List.of("Incoming GIOP message: Reply", "Incoming GIOP message: Request",
                                 "Outgoing GIOP message: Reply", "Outgoing GIOP message: Request"), dumps);
        } finally {
            // Removed in finally because the logger is shared by the whole JVM and would otherwise
            // keep collecting in later tests.
            log.removeHandler(h);
        }
    }

    @Test
    void exceptions() throws Exception {
        start();
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        ApplicationException ae = assertThrows(ApplicationException.class,
            () -> stub.call("oops", true, o -> o.write_string("why")));
        assertEquals("IDL:test/Oops:1.0", ae.getId());
        // The exception's stream starts at the repository id, so the id is read once more before
        // the member "why".
        assertEquals("IDL:test/Oops:1.0", ae.getInputStream().read_string());
        assertEquals("why", ae.getInputStream().read_string());
        assertThrows(BAD_OPERATION.class, () -> stub.call("nothing", true, o -> { }));
        UNKNOWN u = assertThrows(UNKNOWN.class, () -> stub.call("crash", true, o -> { }));
        assertEquals(1229127299, u.minor);
        // After disconnect the server no longer knows the object key and answers OBJECT_NOT_EXIST.
        server.disconnect(s);
        assertThrows(OBJECT_NOT_EXIST.class, () -> stub.echo("gone"));
    }

    @Test
    void retriesResendTheRequest() throws Exception {
        // One retry: busy goes 2→1 on the first attempt and 1→0 on the retry, so the second
        // TRANSIENT reaches the caller.
        start("RequestRetriesCount", "1");
        Servant s = new Servant("a");
        server.connect(s);
        assertThrows(TRANSIENT.class, () -> stub(s).call("busy", true, o -> { }));
        // Reset for the second part. Only the client ORB is replaced, because the retry count
        // applies on the sending side.
        s.busy = 2;
        client.shutdown(false);
        client = orb("RequestRetriesCount", "2");
        stub(s).call("busy", true, o -> { });
        // Three attempts took busy from 2 down to -1, so both retries reached the servant.
        assertEquals(-1, s.busy);
    }

    @Test
    void locateAndForward() throws Exception {
        // The server loads a SimpleLSDPlugin through an ORBPluginClass property; the client ORB
        // has no plugin.
        server = orb("ORBPluginClass." + SimpleLSDPlugin.class.getName(), "");
        client = orb();
        Servant a = new Servant("a"), b = new Servant("b");
        server.connect(a);
        server.connect(b);
        IOR iorA = ior(a), iorB = ior(b);
        com.ibm.rmi.ClientGIOP giop = ((ORB) client).getClientGIOP();
        // A separate IOR object parsed from a's string, used as the target of the LocateRequests
        // below.
        IOR asked = new com.ibm.rmi.IOR(client, iorA.stringify());
        // Before any forward is registered, locate answers with a's own IOR.
        assertTrue(giop.locate(asked, null).isEquivalent(iorA));
        ((SimpleLSDPlugin) ((ORB) server).getLSDPlugin()).forward(iorA.getProfile().getObjectKeyObject().getBytes(), iorB);
        assertTrue(giop.locate(asked, null).isEquivalent(iorB));
        // A call on a is now forwarded and answered by servant b, which the "b:" prefix shows.
        assertEquals("b:x", stub(a).echo("x"));
    }

    @Test
    void fragments() throws Exception {
        // A 64-byte fragment size makes the 300-character request and its reply span several GIOP
        // fragments.
        start("FragmentSize", "64");
        Servant s = new Servant("a");
        server.connect(s);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            sb.append((char) ('a' + i % 26));
        }
        InputStream in = stub(s).call("echo", true, o -> o.write_string(sb.toString()));
        assertEquals("a:" + sb, in.read_string());
        assertThrows(MARSHAL.class, in::read_long); // nothing follows the last fragment
    }

    @Test
    void fragmentPiecesKeepAlignment() throws Exception {
        // 60 bytes is not a multiple of 8, so the fragmenter cannot just cut every 60 bytes and
        // still keep the 8-byte alignment checked below.
        start("FragmentSize", "60");
        // A stream with a reply header for request id 7, filled directly without a connection.
        IIOPOutputStream os = new IIOPOutputStream((ORB) client, null, (byte) 1, (byte) 2);
        ReplyMessage reply = new ReplyMessage(null, 7, ReplyMessage.NO_EXCEPTION, (byte) 1, (byte) 2);
        os.setMessage(reply);
        reply.write(os);
        // 40 longlongs add 320 bytes of body, several times the fragment size.
        for (int i = 0; i < 40; i++) {
            os.write_longlong(i);
        }
        java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
        os.writeTo(wire);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wire.toByteArray());
        int pieces = 0, data = 0;
        while (b.hasRemaining()) {
            // Reads each 12-byte GIOP header at fixed offsets: flags at byte 6, message type at
            // byte 7, body size as a big-endian int at byte 8.
            int start = b.position(), type = b.get(start + 7), flags = b.get(start + 6), size = b.getInt(start + 8);
            // The first piece is the Reply (type 1); every later piece is a Fragment (type 7).
            assertEquals(pieces == 0 ? 1 : 7, type);
            assertEquals(7, b.getInt(start + 12)); // the request id follows each header
            // Flag bit 2 marks a piece with more to follow. For each such piece the part of the
            // message it carries must be a multiple of 8. The first piece counts from the start of
            // the message (size + 12). Later pieces leave out the 4-byte request id of the
            // fragment header (size - 4).
            if ((flags & 2) != 0) {
                assertEquals(0, (pieces == 0 ? size + 12 : size - 4) % 8, "piece " + pieces);
            }
            // Sums the message bytes each piece carries, counted as in the alignment check. For
            // example, a first piece of body size 48 adds 60.
            data += pieces == 0 ? size + 12 : size - 4;
            // Jumps past this piece's body to the next header.
            b.position(start + 12 + size);
            pieces++;
        }
        assertTrue(pieces > 5, "pieces: " + pieces);
        // The sum equals the unfragmented message, so no byte was lost or repeated.
        assertEquals(os.toByteArray().length, data);
    }

    @Test
    void connectionMultiplicity() throws Exception {
        // Allows up to two connections from the client to the same server.
        start("ConnectionMultiplicity", "2");
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        // Six threads make 60 calls, so requests overlap on the shared connections.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<String>> replies = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            String arg = "" + i;
            replies.add(pool.submit(() -> stub.echo(arg)));
        }
        // Each future must hold the reply to its own argument, so replies are not crossed between
        // concurrent requests.
        for (int i = 0; i < 60; i++) {
            assertEquals("a:" + i, replies.get(i).get());
        }
        pool.shutdown();
        // The client's table must hold one or two connections, whatever the interleaving.
        int open = ((TransportService) ((ORB) client).getTransport()).getConnectionTable().getConnections().size();
        assertTrue(open >= 1 && open <= 2, "connections: " + open);
    }

    @Test
    void shutdownWaitsForTheRequestInProgress() throws Exception {
        start();
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        // from within a request, shutdown(true) would wait for itself
        BAD_INV_ORDER e = assertThrows(BAD_INV_ORDER.class, () -> stub.call("stop", true, o -> { }));
        assertEquals(0x4f4d0003, e.minor);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<InputStream> slow = pool.submit(() -> stub.call("slow", true, o -> { }));
        // Shuts down only once the slow request is inside the servant.
        s.slow.await();
        // Called here from the test thread, not from a request, so it waits for the request in
        // progress.
        server.shutdown(true);
        slow.get(); // its reply went out before the connection closed
        pool.shutdown();
    }

    @Test
    void close() throws Exception {
        start();
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        assertEquals("a:1", stub.echo("1"));
        // the server closes its idle connections (GIOP CloseConnection); the client reconnects
        for (Connection c : ((TransportService) ((ORB) server).getTransport()).getConnectionTable().getConnections()) {
            while (c.isBusy() && !c.isClosed()) {
                Thread.sleep(10); // the reply is out, the request may not have ended yet
            }
            // cleanUp closes the server's side of the connection.
            c.cleanUp();
        }
        ConnectionTable clientTable = ((TransportService) ((ORB) client).getTransport()).getConnectionTable();
        // Waits until the client has dropped its connection too, so the next call must open a new
        // one.
        while (!clientTable.getConnections().isEmpty()) {
            Thread.sleep(10);
        }
        assertEquals("a:2", stub.echo("2"));
        server.shutdown(true);
        SystemException e = assertThrows(SystemException.class, () -> stub.echo("3"));
        // After the server shuts down, the failed call may surface as either COMM_FAILURE or
        // TRANSIENT, so both are accepted.
        assertTrue(e instanceof COMM_FAILURE || e instanceof TRANSIENT, e.toString());
    }

    /**
     * Works only for a servant already connected to an ORB: it casts the servant's delegate to
     * ClientDelegate to read the IOR it started with.
     */
    static IOR ior(ObjectImpl servant) {
        return ((ClientDelegate) servant._get_delegate()).getInitialIOR();
    }
}
