/*
 * The SendingContext run time (service context 6) between two ORBs over loopback: the client's
 * first request carries its CodeBase, and the server reads a Serializable value whose class has
 * another shape at the sender (same serialVersionUID, one field more) through that CodeBase.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

@Timeout(value = 20, unit = TimeUnit.SECONDS)
class CodeBaseContextTest {

    /** The sender's shape. */
    static class ShapeA implements Serializable {
        private static final long serialVersionUID = 1L;
        int a = 7;
        int b = 8;
        String s = "seven";
    }

    /** The receiver's shape, one field less: loaded under ShapeA's name by ReceiverLoader. */
    static class ShapeB implements Serializable {
        private static final long serialVersionUID = 1L;
        int a;
        String s;

        public String toString() {
            return a + " " + s;
        }
    }

    /** Defines ShapeB's class file renamed to ShapeA (same name length); all else from the parent. */
    static class ReceiverLoader extends ClassLoader {
        ReceiverLoader() {
            super(CodeBaseContextTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(ShapeA.class.getName()))
                return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null)
                    return c;
                try (InputStream in = getParent().getResourceAsStream(ShapeB.class.getName().replace('.', '/') + ".class")) {
                    String bytes = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("ShapeB", "ShapeA");
                    byte[] b = bytes.getBytes(StandardCharsets.ISO_8859_1);
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return LoopbackTest.IDS.clone();
        }

        public OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in, ResponseHandler rh) {
            Object v = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            OutputStream out = rh.createReply();
            out.write_string(v.getClass().getClassLoader() instanceof ReceiverLoader ? v.toString() : "not ReceiverLoader's");
            return out;
        }
    }

    @Test
    void valueOfAnotherShapeIsReadThroughTheSendersCodeBase() throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // the server ORB's threads (started when it connects the servant) load the receiver's shape
        Thread.currentThread().setContextClassLoader(new ReceiverLoader());
        org.omg.CORBA.ORB server = LoopbackTest.orb(), client = null;
        try {
            Servant servant = new Servant();
            server.connect(servant);
            Thread.currentThread().setContextClassLoader(old);
            client = LoopbackTest.orb();
            LoopbackTest.Stub stub = new LoopbackTest.Stub();
            stub._set_delegate(((ObjectImpl) client.string_to_object(server.object_to_string(servant)))._get_delegate());
            String got = stub.call("take", true,
                o -> ((org.omg.CORBA_2_3.portable.OutputStream) o).write_value(new ShapeA())).read_string();
            assertEquals("7 seven", got, "fields read by the sender's description (meta)");
            // the request carried the client's CodeBase (context 6), named by an IOR of the client
            Connection conn = ((TransportService) ((ORB) server).getTransport()).getConnectionTable().getConnections().get(0);
            assertEquals("IDL:omg.org/SendingContext/CodeBase:1.0", conn.getCodeBaseRef().getTypeId());
            assertEquals(((ORB) client).getTransport().startListener(),
                         conn.getCodeBaseRef().getProfile().getPort());
        } finally {
            Thread.currentThread().setContextClassLoader(old);
            if (client != null)
                client.shutdown(false);
            server.shutdown(false);
        }
    }

    /** A CodeBase asked for before the SendingContext arrives is answered once it does. */
    @Test
    void codeBaseRefWaitsForTheSendingContext() throws Exception {
        org.omg.CORBA.ORB server = LoopbackTest.orb(), client = LoopbackTest.orb("RequestTimeout", "5000");
        try {
            LoopbackTest.Servant servant = new LoopbackTest.Servant("a");
            server.connect(servant);
            String ior = server.object_to_string(servant);
            ((ORB) client).getClientGIOP().locate(new com.ibm.rmi.IOR(client, ior), null); // no contexts
            Connection conn = ((TransportService) ((ORB) client).getTransport()).getConnectionTable().getConnections().get(0);
            java.util.concurrent.FutureTask<com.ibm.CORBA.iiop.IOR> asked = new java.util.concurrent.FutureTask<>(conn::getCodeBaseRef);
            new Thread(asked).start();
            Thread.sleep(200);
            conn.setCodeBaseRefByteArray(java.util.HexFormat.of().parseHex(ior.substring(4)));
            assertEquals(LoopbackTest.IDS[0], asked.get(5, TimeUnit.SECONDS).getTypeId());
        } finally {
            client.shutdown(false);
            server.shutdown(false);
        }
    }
}
