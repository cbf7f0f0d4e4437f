/*
 * Tests the ORB that org.omg.CORBA.ORB.init builds from its properties. They cover type codes and
 * initial references, settings and plugins named in init properties, and client interceptors
 * registered by an ORBInitializer, run through the InterceptorManager by hand. They also cover
 * stringified and marshalled references, retries against a port with no listener, and
 * run/shutdown. Each test builds its own ORB, but Recorder's log and Initializer's fields are
 * static, so a test clears the log before it reads it.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.ws.orbplugin.SimpleLSDPlugin;
import com.ibm.ws.orbplugin.SimplePMIPlugin;
import com.ibm.ws.orbplugin.SimpleWLMPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

class ORBTest {

    /**
     * Settings come in key/value pairs; a trailing key without a value is dropped, because with
     * three strings the loop stops when i is 2 (2 + 1 < 3 fails).
     */
    static ORB init(String... settings) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        for (int i = 0; i + 1 < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    @Test
    void initGivesTheFullOrb() throws Exception {
        org.omg.CORBA.ORB orb = init();
        assertTrue(orb instanceof ORB);
        // The recursive type code stands for Node inside the sequence; the assertion below shows
        // that, once the struct is created, the sequence's element type reads as the struct
        // itself.
        TypeCode kids = orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:test/Node:1.0"));
        TypeCode node = orb.create_struct_tc("IDL:test/Node:1.0", "Node",
            new org.omg.CORBA.StructMember[] { new org.omg.CORBA.StructMember("kids", kids, null) });
        assertEquals(TCKind.tk_struct, node.member_type(0).content_type().kind());
        assertNotNull(orb.resolve_initial_references("CodecFactory"));
        assertNotNull(orb.resolve_initial_references("PICurrent"));
        assertTrue(List.of(orb.list_initial_services()).contains("CodecFactory"));
        assertThrows(org.omg.CORBA.ORBPackage.InvalidName.class,
                     () -> orb.resolve_initial_references("RootPOA"));
        // With no ORBInitializerClass property, no client interceptors are registered.
        assertFalse(((ORB) orb).getInterceptorManager().haveClientInterceptors());
    }

    @Test
    void settingsComeFromInitProperties() {
        ORB d = init();
        // Defaults: fragment size 0, no locate request, 0 retries, timeout 0, work queue on,
        // buffer size 2048.
        assertEquals(List.of(0, false, 0, 0, true, 2048), List.of(d.getFragmentSize(), d.getLocateRequest(),
            d.getRequestRetriesCount(), d.getRequestTimeout(), d.useWorkQueue(), d.getBufferSize()));
        ORB o = init("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.LocateRequest", "true",
                     "com.ibm.CORBA.RequestRetriesCount", "3", "com.ibm.CORBA.RequestTimeout", "5000",
                     "com.ibm.CORBA.WorkQueue", "false", "com.ibm.CORBA.BufferSize", "12");
        // Each property is read back through its getter; the buffer size asked for as 12 reads
        // back as 256.
        assertEquals(List.of(64, true, 3, 5000, false, 256), List.of(o.getFragmentSize(), o.getLocateRequest(),
            o.getRequestRetriesCount(), o.getRequestTimeout(), o.useWorkQueue(), o.getBufferSize()));
        // The method reference runs init before assertThrows, so init itself must succeed; the
        // BAD_PARAM comes from the getter parsing "soon".
        assertThrows(BAD_PARAM.class, init("com.ibm.CORBA.RequestTimeout", "soon")::getRequestTimeout);
    }

    @Test
    void pluginsHandedInAnswerTheGetters() {
        assertNull(init().getWLMPlugin());
        // A plugin is named by the property prefix followed by its class name; the value is left
        // empty.
        ORB o = init("com.ibm.CORBA.ORBPluginClass." + SimpleWLMPlugin.class.getName(), "",
                     "com.ibm.CORBA.ORBPluginClass." + SimplePMIPlugin.class.getName(), "");
        assertTrue(o.getWLMPlugin() instanceof SimpleWLMPlugin);
        assertTrue(o.getPMIServer() instanceof SimplePMIPlugin);
        assertNull(o.getLSDPlugin());
        SimpleLSDPlugin lsd = new SimpleLSDPlugin();
        o.addPlugin(lsd);
        assertSame(lsd, o.getLSDPlugin());
        assertSame(lsd, o.getPlugin(LSDPlugin.class.getName()));
        // The lookup by the Plugin interface name finds all three plugins: the two from init and
        // the one added.
        assertEquals(3, o.getPlugins(Plugin.class.getName()).length);
        assertNull(o.getPlugin("no.such.Plugin"));
        // An unknown plugin class makes init itself fail with INITIALIZE.
        assertThrows(org.omg.CORBA.INITIALIZE.class,
                     () -> init("com.ibm.CORBA.ORBPluginClass.no.such.Plugin", ""));
    }

    /** Logs points; throws at fail. */
    public static class Recorder extends LocalObject implements ClientRequestInterceptor {
        /**
         * Shared by every Recorder and every test, so entries read "name.point" to tell the
         * interceptors apart.
         */
        static final List<String> log = new ArrayList<>();
        final String name;
        /**
         * The point at which this interceptor throws; empty means it never throws.
         */
        String fail = "";

        Recorder(String name) {
            this.name = name;
        }

        public String name() { return name; }
        public void destroy() {}
        public void send_request(ClientRequestInfo ri) { point("send_request"); }
        public void send_poll(ClientRequestInfo ri) {}
        public void receive_reply(ClientRequestInfo ri) { point("receive_reply"); }
        public void receive_exception(ClientRequestInfo ri) { point("receive_exception"); }
        public void receive_other(ClientRequestInfo ri) { point("receive_other"); }

        /**
         * The point is logged before the throw, so a failing point still shows in the log.
         */
        private void point(String p) {
            log.add(name + "." + p);
            if (fail.equals(p))
                throw new TRANSIENT(name + " fails " + p);
        }
    }

    public static class Initializer extends LocalObject implements ORBInitializer {
        static int slot = -1;
        /**
         * Kept so the test can make the second interceptor fail after init.
         */
        static Recorder b;
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new Recorder("a"));
                info.add_client_request_interceptor(b = new Recorder("b"));
                info.add_client_request_interceptor(new Recorder("c"));
                // A second interceptor with a used name is rejected; the catch below turns a
                // DuplicateName from the first three adds into a test failure.
                assertThrows(org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName.class,
                             () -> info.add_client_request_interceptor(new Recorder("a")));
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                throw new AssertionError(e);
            }
            // The first slot allocated is 0, as the test asserts.
            slot = info.allocate_slot_id();
        }
        public void post_init(ORBInitInfo info) {}
    }

    @Test
    void interceptorsRegisteredAtInitRunInFlowOrder() throws Exception {
        ORB o = init("org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(), "");
        InterceptorManager im = o.getInterceptorManager();
        assertTrue(im.haveClientInterceptors());
        assertEquals(0, Initializer.slot);

        Recorder.log.clear();
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(o, 1, "op", true, null, null);
        // send_request runs in registration order a, b, c; the receive points run in reverse
        // order, c, b, a.
        im.iterateSendRequest(info);
        info.setReply(null);
        im.iterateReceiveReply(info);
        assertEquals(List.of("a.send_request", "b.send_request", "c.send_request",
                             "c.receive_reply", "b.receive_reply", "a.receive_reply"), Recorder.log);

        // b fails at receive_reply: then a gets receive_exception
        Recorder.log.clear();
        // b now throws at receive_reply: c and b have logged receive_reply, and a, still waiting,
        // gets receive_exception instead.
        Initializer.b.fail = "receive_reply";
        info = new ClientRequestInfoImpl(o, 2, "op", true, null, null);
        im.iterateSendRequest(info);
        info.setReply(null);
        // A copy that never changes, because the lambda cannot capture info, which is assigned
        // again.
        ClientRequestInfoImpl i2 = info;
        TRANSIENT t = assertThrows(TRANSIENT.class, () -> im.iterateReceiveReply(i2));
        info.setException(t);
        im.iterateReceiveException(info);
        assertEquals("IDL:omg.org/CORBA/TRANSIENT:1.0", info.received_exception_id());
        // The log, read after both calls, holds a single a.receive_exception and nothing more for
        // b or c.
        assertEquals(List.of("a.send_request", "b.send_request", "c.send_request",
                             "c.receive_reply", "b.receive_reply", "a.receive_exception"), Recorder.log);

        // b fails at send_request: a gets receive_exception, c nothing
        Recorder.log.clear();
        // With b throwing at send_request, a, which already ran send_request, gets
        // receive_exception, and c, never started, gets nothing.
        Initializer.b.fail = "send_request";
        ClientRequestInfoImpl i3 = new ClientRequestInfoImpl(o, 3, "op", true, null, null);
        assertThrows(TRANSIENT.class, () -> im.iterateSendRequest(i3));
        assertEquals(List.of("a.send_request", "b.send_request", "a.receive_exception"), Recorder.log);
        // A request with no reply set yet refuses reply_status.
        assertThrows(BAD_INV_ORDER.class, () -> new ClientRequestInfoImpl(o, 4, "op", true, null, null)
                     .reply_status());

        // The profile is GIOP 1.2 and carries one tagged component, tag 7 with data {5}.
        com.ibm.rmi.IOR target = new com.ibm.rmi.IOR(o, "IDL:test/Hello:1.0", new com.ibm.rmi.Profile(o,
            (byte) 1, (byte) 2, "localhost", 1, new ObjectKey(new byte[] { 1 }),
            new org.omg.IOP.TaggedComponent[] { new org.omg.IOP.TaggedComponent(7, new byte[] { 5 }) }));
        ClientRequestInfoImpl i5 = new ClientRequestInfoImpl(o, 5, "hello", false, null, target);
        assertEquals(org.omg.IOP.TAG_INTERNET_IOP.value, i5.effective_profile().tag);
        assertArrayEquals(new byte[] { 5 }, i5.get_effective_component(7).component_data);
        // There is no component with tag 8, so the call throws BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> i5.get_effective_components(8));
        i5.add_request_service_context(new org.omg.IOP.ServiceContext(99, new byte[] { 1 }), false);
        // A second context with the same id 99 and replace false is rejected.
        assertThrows(BAD_INV_ORDER.class, () -> i5.add_request_service_context(
            new org.omg.IOP.ServiceContext(99, new byte[0]), false));
    }

    @Test
    void stringifiedReferencesRoundTrip() {
        ORB o = init();
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(o, "IDL:test/Hello:1.0",
            new com.ibm.rmi.Profile(o, "localhost", 4242, new ObjectKey(new byte[] { 1, 2, 3 })));
        String s = ior.stringify();
        org.omg.CORBA.Object obj = o.string_to_object(s);
        // A parsed reference is served by a ClientDelegate, and stringifying it again gives the
        // same text.
        assertTrue(((ObjectImpl) obj)._get_delegate() instanceof ClientDelegate);
        assertEquals(s, o.object_to_string(obj));
        org.omg.CORBA.portable.OutputStream out = o.create_output_stream();
        out.write_Object(obj);
        org.omg.CORBA.Object back = out.create_input_stream().read_Object();
        assertTrue(((ObjectImpl) back)._get_delegate() instanceof ClientDelegate);
        // Through the ORB's own output and input streams the reference comes back equivalent to
        // the IOR it started from.
        assertTrue(o.objectToIOR(back).isEquivalent(ior));
        assertTrue(obj._is_a("IDL:test/Hello:1.0"));
        String nil = o.object_to_string(null);
        // A nil reference stringifies to a string that parses back to null.
        assertNull(o.string_to_object(nil));
        assertThrows(BAD_PARAM.class, () -> o.string_to_object("IOR:zz"));
        assertThrows(BAD_PARAM.class, () -> o.string_to_object("corba:nothing"));
    }

    @Test
    void retrySettingsGovernRequestsToAnUnreachableTarget() throws Exception {
        int port;
        // The socket is opened on a free port and closed at once, leaving a port on which the
        // ORB's connection attempts are expected to fail.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        ORB o = init("com.ibm.CORBA.RequestRetriesCount", "2", "com.ibm.CORBA.RequestRetriesDelay", "150");
        String ior = new com.ibm.rmi.IOR(o, "IDL:test/Hello:1.0", new com.ibm.rmi.Profile(o, "localhost",
            port, new ObjectKey(new byte[] { 9 }))).stringify();
        ObjectImpl ref = (ObjectImpl) o.string_to_object(ior);
        long t0 = System.nanoTime();
        assertThrows(TRANSIENT.class, () -> ref._invoke(ref._request("op", true)));
        // Two retries with 150 ms delays take at least 2 × 150 = 300 ms, that is 300,000,000 ns,
        // before TRANSIENT reaches the caller.
        assertTrue(System.nanoTime() - t0 >= 300_000_000L);
    }

    @Test
    void runReturnsAfterShutdown() throws Exception {
        ORB o = init();
        assertFalse(o.work_pending());
        Thread t = new Thread(o::run);
        t.start();
        // After 50 ms run has not returned, which shows it blocks until shutdown.
        Thread.sleep(50);
        assertTrue(t.isAlive());
        o.shutdown(true);
        t.join(5000);
        assertFalse(t.isAlive());
        // Once shut down, the ORB refuses work_pending with BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, o::work_pending);
    }
}
