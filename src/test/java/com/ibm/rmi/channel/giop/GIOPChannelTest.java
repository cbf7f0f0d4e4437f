/*
 * The ORB on the channel framework path: the message reader's framing, checked with hand-built
 * GIOP bytes on a raw socket, and invocations between two ORBs with either or both sides on the
 * channel framework (the other on plain sockets).
 */
package com.ibm.rmi.channel.giop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.CdrBuilder;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.rmi.iiop.LoopbackTest.Stub;
import com.ibm.rmi.iiop.ConnectionTable;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.ws.orbplugin.SimpleLSDPlugin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Every test, and each parameterized case, fails after 30 seconds, so a reader that waits for
 * bytes that never come shows up as a failure instead of hanging the run.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class GIOPChannelTest {

    /**
     * This repository id is what the servant reports through _ids, and it is also the type id of
     * the hand-made IOR in callFailsWhenPeerClosesConnection.
     */
    static final String[] IDS = {"IDL:test/Echo:1.0"};

    /**
     * The servant dispatches on the operation name. "echo" replies with its name, a colon and the
     * string it read. "oops" sends an exception reply whose body is only a repository id, which
     * the client sees as an ApplicationException. "note" queues the string and sends an empty
     * reply. Any other name throws BAD_OPERATION.
     */
    static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * The ORB's request thread fills this queue and the test thread drains it with a timed
         * poll, so a call that gets no reply can still be waited on across threads.
         */
        final BlockingQueue<String> notes = new LinkedBlockingQueue<>();
        /**
         * The name prefixes each echo, which shows which servant answered: after a forward from a
         * to b, echo "1" returns "b:1".
         */
        final String name;

        Servant(String name) {
            this.name = name;
        }

        public String[] _ids() {
            // A clone is returned so that no caller can change the shared IDS array.
            return IDS.clone();
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in,
                                                           ResponseHandler rh) {
            switch (op) {
                case "echo": {
                    org.omg.CORBA.portable.OutputStream out = rh.createReply();
                    out.write_string(name + ":" + in.read_string());
                    return out;
                }
                case "oops": {
                    org.omg.CORBA.portable.OutputStream out = rh.createExceptionReply();
                    out.write_string("IDL:test/Oops:1.0");
                    return out;
                }
                case "note":
                    notes.add(in.read_string());
                    return rh.createReply();
                default:
                    throw new BAD_OPERATION(op);
            }
        }
    }

    org.omg.CORBA.ORB server;
    org.omg.CORBA.ORB client;

    /**
     * Settings are read as key and value pairs, so a settings array of odd length throws
     * ArrayIndexOutOfBoundsException at settings[i + 1].
     */
    static org.omg.CORBA.ORB orb(boolean channel, String... settings) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // With 64-byte fragments, the 300-character echo in invocations is split into several
        // fragments in both directions.
        p.setProperty("com.ibm.CORBA.FragmentSize", "64");
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], p);
        // Only the side told to use the channel is switched, and the other stays on plain sockets,
        // which gives the mixed pairs in invocations.
        if (channel) {
            ((com.ibm.rmi.ORB) orb).setToUseChannelFramework();
        }
        return orb;
    }

    @AfterEach
    void stop() {
        // Either field may be null: rawClient creates only a server, and
        // callFailsWhenPeerClosesConnection creates only a client.
        for (org.omg.CORBA.ORB orb : new org.omg.CORBA.ORB[] {client, server}) {
            if (orb != null) {
                orb.shutdown(false);
            }
        }
    }

    Stub stub(Servant s) {
        Stub stub = new Stub();
        // The reference is stringified by the server ORB and parsed by the client ORB, so each
        // call on the stub goes over the wire through the client's transport.
        org.omg.CORBA.Object o = client.string_to_object(server.object_to_string(s));
        stub._set_delegate(((ObjectImpl) o)._get_delegate());
        return stub;
    }

    static TransportService transport(org.omg.CORBA.ORB orb) {
        return (TransportService) ((ORB) orb).getTransport();
    }

    // ---- read framing, with hand-built GIOP 1.2 messages on a raw socket

    /** A GIOP 1.2 LocateRequest (big-endian) for the object key, by KeyAddr. */
    static byte[] locateRequest(int requestId, byte[] key) throws Exception {
        // The body is the request id, a ushort addressing disposition of 0 (KeyAddr), then the
        // key. The LocateReply's first body ulong repeats the request id, which is what
        // readMessage hands back.
        return new CdrBuilder(false).header(2, 0, 3).ulong(requestId).ushort(0).octets(key).bytes();
    }

    static byte[] message(byte type, byte[] body) throws Exception {
        return message(type, (byte) 0, body);
    }

    /**
     * The size is always written big-endian by DataOutputStream. A flags byte with bit 0
     * (little-endian) set would therefore make the peer read the size in the wrong order, so
     * callers pass only bit 1, the more-fragments flag.
     */
    static byte[] message(byte type, byte flags, byte[] body) throws Exception {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(m);
        d.write(new byte[] {'G', 'I', 'O', 'P', 1, 2, flags, type});
        d.writeInt(body.length);
        d.write(body);
        return m.toByteArray();
    }

    /** Reads one message; returns {type, body size, first body ulong or -1}. */
    static int[] readMessage(DataInputStream in) throws Exception {
        // Only 12-byte GIOP headers are handled. Header byte 6 bit 0 sets the byte order of the
        // size and of the first body ulong, and byte 7 is the message type. The whole body is
        // consumed, so the next call starts at the next header.
        byte[] h = new byte[12];
        in.readFully(h);
        assertEquals("GIOP", new String(h, 0, 4, "US-ASCII"));
        boolean little = (h[6] & 1) != 0;
        int size = GIOPHeader.readLong(h, 8, little);
        byte[] body = new byte[size];
        in.readFully(body);
        // In GIOP 1.2 a Reply and a LocateReply both start with the request id, so element 2 is
        // that id. It is -1 for bodies under 4 bytes, such as an empty MessageError.
        return new int[] {h[7], size, size >= 4 ? GIOPHeader.readLong(body, 0, little) : -1};
    }

    Socket rawClient(Servant s, boolean channel) throws Exception {
        // Setting the server field makes stop() shut this ORB down. The socket is a plain client
        // with no ORB on its side.
        server = orb(channel);
        server.connect(s);
        TransportService t = transport(server);
        return new Socket(t.getHost(), t.startListener());
    }

    static byte[] key(Servant s) {
        // The servant must already be connected to an ORB, as rawClient does, for its delegate to
        // carry an IOR; the server matches LocateRequests against these key bytes.
        return ((ClientDelegate) s._get_delegate()).getInitialIOR().getProfile().getObjectKeyObject().getBytes();
    }

    @Test
    void messageSplitAcrossReadsAndSeveralInOneRead() throws Exception {
        Servant s = new Servant("a");
        try (Socket sock = rawClient(s, true)) {
            OutputStream out = sock.getOutputStream();
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] m = locateRequest(1, key(s));
            // The pieces are bytes 0–4 (inside magic and version), 5–13 (the rest of the header
            // plus 2 body bytes) and the remainder. The 50 ms pauses make separate reads likely,
            // so the reader must wait for a full header and then a full body.
            for (int[] piece : new int[][] {{0, 5}, {5, 14}, {14, m.length}}) {
                out.write(m, piece[0], piece[1] - piece[0]);
                out.flush();
                Thread.sleep(50);
            }
            assertEquals(1, readMessage(in)[2]); // its LocateReply
            ByteArrayOutputStream two = new ByteArrayOutputStream();
            two.write(locateRequest(2, key(s)));
            two.write(locateRequest(3, key(s)));
            // An unknown key still gets a LocateReply, which is why three replies of type 4 are
            // expected.
            two.write(locateRequest(4, "no such key".getBytes()));
            out.write(two.toByteArray());
            out.flush();
            java.util.Set<Integer> ids = new java.util.TreeSet<>();
            for (int i = 0; i < 3; i++) {
                int[] reply = readMessage(in); // requests may be served, and answered, in any order
                assertEquals(4, reply[0]);
                ids.add(reply[2]);
            }
            // The TreeSet sorts the ids, so the check does not depend on reply order.
            assertEquals("[2, 3, 4]", ids.toString());
        }
    }

    @Test
    void fragmentedMessageIsJoined() throws Exception {
        Servant s = new Servant("a");
        try (Socket sock = rawClient(s, true)) {
            byte[] whole = locateRequest(7, key(s));
            // Dropping the 12-byte header leaves the LocateRequest body, which begins with request
            // id 7.
            byte[] body = java.util.Arrays.copyOfRange(whole, 12, whole.length);
            ByteArrayOutputStream parts = new ByteArrayOutputStream();
            parts.write(message((byte) 3, (byte) 2, java.util.Arrays.copyOfRange(body, 0, 4))); // 16 bytes
            // Each GIOP 1.2 Fragment body starts with the request id, here 7. The first two
            // messages total 16 and 24 bytes, multiples of eight as GIOP 1.2 requires of every
            // fragment but the last; flag 2 marks more to come and 0 the last.
            for (int[] f : new int[][] {{4, 12, 2}, {12, body.length, 0}}) { // 24 bytes, then the rest
                ByteArrayOutputStream frag = new ByteArrayOutputStream();
                new DataOutputStream(frag).writeInt(7);
                frag.write(body, f[0], f[1] - f[0]);
                parts.write(message((byte) 7, (byte) f[2], frag.toByteArray()));
            }
            sock.getOutputStream().write(parts.toByteArray());
            int[] reply = readMessage(new DataInputStream(sock.getInputStream()));
            assertEquals(4, reply[0]);
            // The three messages go out in one write, and exactly one LocateReply with id 7 must
            // come back, so the server joined them.
            assertEquals(7, reply[2]);
        }
    }

    @Test
    void badHeaderGetsMessageErrorAndClose() throws Exception {
        try (Socket sock = rawClient(new Servant("a"), true)) {
            byte[] bad = message((byte) 0, new byte[8]);
            // Byte 3 is the 'P' of the magic, so the header is no longer GIOP.
            bad[3] = 'X';
            sock.getOutputStream().write(bad);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            assertEquals(6, readMessage(in)[0]); // MessageError
            // After the MessageError, read returns -1, meaning the server closed its side.
            assertEquals(-1, in.read());
        }
    }

    // ---- invocations

    @ParameterizedTest
    @CsvSource({"true, true", "true, false", "false, true"})
    void invocations(boolean serverOnChannel, boolean clientOnChannel) throws Exception {
        // The CSV rows cover every pairing in which at least one side uses the channel.
        server = orb(serverOnChannel);
        client = orb(clientOnChannel);
        Servant s = new Servant("a");
        server.connect(s);
        Stub stub = stub(s);
        assertEquals("a:hello", stub.echo("hello"));
        StringBuilder sb = new StringBuilder();
        // The 300 characters cycle a to z, which is well over the 64-byte fragment size.
        for (int i = 0; i < 300; i++) {
            sb.append((char) ('a' + i % 26));
        }
        assertEquals("a:" + sb, stub.echo(sb.toString())); // request and reply in fragments
        ApplicationException ae = assertThrows(ApplicationException.class, () -> stub.call("oops", true, o -> { }));
        assertEquals("IDL:test/Oops:1.0", ae.getId());
        assertThrows(BAD_OPERATION.class, () -> stub.call("nothing", true, o -> { }));
        // This call returns null. With no reply to wait on, the test polls the servant's queue for
        // up to five seconds to see that the request arrived.
        assertNull(stub.call("note", false, o -> o.write_string("one-way")));
        assertEquals("one-way", s.notes.poll(5, TimeUnit.SECONDS));
        // A final echo shows the connection still works after the exception replies and the call
        // without a reply.
        assertEquals("a:again", stub.echo("again"));
    }

    @Test
    void callFailsWhenPeerClosesConnection() throws Exception {
        client = orb(true);
        // Port 0 gets a free port, and the hand-built IOR with key {1} points the client at this
        // bare socket instead of an ORB.
        try (java.net.ServerSocket peer = new java.net.ServerSocket(0)) {
            String ior = new com.ibm.rmi.IOR(client, IDS[0], new com.ibm.rmi.Profile(client, "localhost",
                peer.getLocalPort(), new com.ibm.CORBA.iiop.ObjectKey(new byte[] {1}))).stringify();
            Thread t = new Thread(() -> {
                try (Socket sock = peer.accept()) {
                    DataInputStream in = new DataInputStream(sock.getInputStream());
                    readMessage(in); // the Request (or its first part); no Reply
                    // The peer answers the request with CloseConnection (type 5, empty body)
                    // instead of a Reply, then reads until the client closes.
                    sock.getOutputStream().write(message((byte) 5, new byte[0])); // CloseConnection
                    while (in.read() >= 0) {
                        // until the client closes
                    }
                } catch (Exception e) {
                    // the client's call fails in any case
                }
            });
            t.start();
            Stub stub = new Stub();
            stub._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
            SystemException e = assertThrows(SystemException.class, () -> stub.echo("x"));
            assertTrue(e instanceof COMM_FAILURE || e instanceof TRANSIENT, e.toString());
            // join returns once the client has closed its socket and the peer's read sees end of
            // stream, or once the read fails.
            t.join();
        }
    }

    @Test
    void locateForwardAndCloseConnection() throws Exception {
        // The plugin property takes the plugin class from its key name, and its value is empty;
        // the plugin is what later lets the test forward A's key to B.
        server = orb(true, "com.ibm.CORBA.ORBPluginClass." + SimpleLSDPlugin.class.getName(), "");
        client = orb(true);
        Servant a = new Servant("a");
        Servant b = new Servant("b");
        server.connect(a);
        server.connect(b);
        com.ibm.CORBA.iiop.IOR iorA = ((ClientDelegate) a._get_delegate()).getInitialIOR();
        com.ibm.CORBA.iiop.IOR iorB = ((ClientDelegate) b._get_delegate()).getInitialIOR();
        // Re-parsing A's stringified IOR on the client ORB makes locate go from the client to the
        // server over the wire.
        com.ibm.CORBA.iiop.IOR asked = new com.ibm.rmi.IOR(client, iorA.stringify());
        com.ibm.rmi.ClientGIOP giop = ((ORB) client).getClientGIOP();
        assertTrue(giop.locate(asked, null).isEquivalent(iorA));
        ((SimpleLSDPlugin) ((ORB) server).getLSDPlugin()).forward(iorA.getProfile().getObjectKeyObject().getBytes(), iorB);
        // After forward maps A's key to iorB, the same locate returns B, and an invocation through
        // A's stub is served by "b".
        assertTrue(giop.locate(asked, null).isEquivalent(iorB));
        Stub stub = stub(a);
        assertEquals("b:1", stub.echo("1"));
        // the server closes its connection (GIOP CloseConnection); the client drops it and reconnects
        for (Connection c : transport(server).getConnectionTable().getConnections()) {
            while (true) {
                try {
                    // cleanUp throws while a request on the connection is still in progress, so it
                    // is retried every 10 ms until it succeeds.
                    c.cleanUp();
                    break;
                } catch (Exception busy) {
                    Thread.sleep(10); // the reply is out, the request may not have ended yet
                }
            }
        }
        ConnectionTable clientTable = transport(client).getConnectionTable();
        // An empty client table shows that the client has handled CloseConnection and dropped its
        // connection; the next echo must then open a new one.
        while (!clientTable.getConnections().isEmpty()) {
            Thread.sleep(10);
        }
        assertEquals("b:2", stub.echo("2"));
        // Once the server has shut down and waited for its requests, the forwarded target is gone,
        // so the call fails with COMM_FAILURE or TRANSIENT.
        server.shutdown(true);
        SystemException e = assertThrows(SystemException.class, () -> stub.echo("3"));
        assertTrue(e instanceof COMM_FAILURE || e instanceof TRANSIENT, e.toString());
    }
}
