/*
 * A server, on the channel path or on plain sockets, answers a request it cannot take (here: a
 * CodeSets context naming an unknown char code set) with an exception reply, and keeps the
 * connection.
 */
package com.ibm.rmi.channel.giop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 20, unit = TimeUnit.SECONDS)
class GIOPConnectionExceptionReplyTest {

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void erroneousRequestGetsExceptionReply(boolean channel) throws Exception {
        GIOPChannelTest t = new GIOPChannelTest();
        GIOPChannelTest.Servant s = new GIOPChannelTest.Servant("a");
        try (Socket sock = t.rawClient(s, channel)) {
            byte[] key = GIOPChannelTest.key(s);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeInt(9); // request id
            d.writeInt(0x03000000); // response expected
            d.writeInt(0); // KeyAddr
            d.writeInt(key.length);
            d.write(key);
            d.write(new byte[-key.length & 3]);
            d.writeInt(5);
            d.write("echo\0\0\0\0".getBytes("US-ASCII"));
            d.writeInt(1); // one service context: CodeSets
            d.writeInt(1);
            d.writeInt(12);
            d.writeInt(0);
            d.writeInt(0x7fff0001);
            d.writeInt(0x00010109);
            sock.getOutputStream().write(GIOPChannelTest.message((byte) 0, body.toByteArray()));
            sock.getOutputStream().write(GIOPChannelTest.locateRequest(10, key));
            DataInputStream in = new DataInputStream(sock.getInputStream());
            // the two answers may come in either order; Fragments of the reply are passed over
            java.util.Map<Integer, Integer> types = new java.util.HashMap<>();
            while (types.size() < 2) {
                int[] m = GIOPChannelTest.readMessage(in);
                if (m[0] != 7) {
                    types.put(m[2], m[0]);
                }
            }
            assertEquals(1, types.get(9)); // a Reply (with the exception) to the request
            assertEquals(4, types.get(10)); // and the LocateReply: the connection was kept
        } finally {
            t.stop();
        }
    }

    /** On the channel path, a request that cannot be read is dropped and the connection kept. */
    @Test
    void unreadableRequestKeepsChannelConnection() throws Exception {
        GIOPChannelTest t = new GIOPChannelTest();
        GIOPChannelTest.Servant s = new GIOPChannelTest.Servant("a");
        try (Socket sock = t.rawClient(s, true)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeInt(9); // request id
            d.writeInt(0x03000000); // response expected
            d.writeInt(0); // KeyAddr
            d.writeInt(1000); // a key longer than the message
            sock.getOutputStream().write(GIOPChannelTest.message((byte) 0, body.toByteArray()));
            sock.getOutputStream().write(GIOPChannelTest.locateRequest(10, GIOPChannelTest.key(s)));
            int[] m = GIOPChannelTest.readMessage(new DataInputStream(sock.getInputStream()));
            assertEquals(4, m[0]); // the LocateReply: the connection was kept
            assertEquals(10, m[2]);
        } finally {
            t.stop();
        }
    }
}
