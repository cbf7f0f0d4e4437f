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
        TypeCode tc = orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_long));
        assertEquals(TCKind.tk_sequence, tc.kind());
        org.omg.CORBA.Any a = orb.create_any();
        a.insert_long(42);
        assertEquals(42, a.extract_long());
        assertNotNull(orb.resolve_initial_references("CodecFactory"));
        assertNotNull(orb.resolve_initial_references("PICurrent"));
        assertTrue(List.of(orb.list_initial_services()).contains("CodecFactory"));
        assertThrows(org.omg.CORBA.ORBPackage.InvalidName.class,
                     () -> orb.resolve_initial_references("RootPOA"));
        assertNotNull(((ORB) orb).getInterceptorManager());
        assertFalse(((ORB) orb).getInterceptorManager().haveClientInterceptors());
    }

    @Test
    void settingsComeFromInitProperties() {
        ORB d = init();
        assertEquals(0, d.getFragmentSize());
        assertFalse(d.getLocateRequest());
        assertEquals(0, d.getRequestRetriesCount());
        assertEquals(0, d.getRequestTimeout());
        assertEquals(0, d.getListenerPort());
        assertTrue(d.useWorkQueue());
        assertEquals(2, d.getMaxGIOPMinor());
        ORB o = init("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.LocateRequest", "true",
                     "com.ibm.CORBA.RequestRetriesCount", "3", "com.ibm.CORBA.RequestRetriesDelay", "10",
                     "com.ibm.CORBA.RequestTimeout", "5000", "com.ibm.CORBA.WorkQueue", "false",
                     "com.ibm.CORBA.ListenerPort", "0", "com.ibm.CORBA.BufferSize", "12");
        assertEquals(64, o.getFragmentSize());
        assertTrue(o.getLocateRequest());
        assertEquals(3, o.getRequestRetriesCount());
        assertEquals(10, o.getRequestRetriesDelay());
        assertEquals(5000, o.getRequestTimeout());
        assertFalse(o.useWorkQueue());
        assertEquals(256, o.getBufferSize(), "buffer never below what a GIOP header read needs");
        ORB bad = init("com.ibm.CORBA.RequestTimeout", "soon");
        assertThrows(BAD_PARAM.class, bad::getRequestTimeout);
    }

    @Test
    void pluginsHandedInAnswerTheGetters() {
        ORB none = init();
        assertNull(none.getWLMPlugin());
        assertNull(none.getPMIServer());
        assertNull(none.getLSDPlugin());
        ORB o = init("com.ibm.CORBA.ORBPluginClass." + SimpleWLMPlugin.class.getName(), "",
                     "com.ibm.CORBA.ORBPluginClass." + SimplePMIPlugin.class.getName(), "");
        assertTrue(o.getWLMPlugin() instanceof SimpleWLMPlugin);
        assertTrue(o.getPMIServer() instanceof SimplePMIPlugin);
        assertNull(o.getLSDPlugin());
        SimpleLSDPlugin lsd = new SimpleLSDPlugin();
        o.addPlugin(lsd);
        assertSame(lsd, o.getLSDPlugin());
        assertSame(lsd, o.getPlugin(LSDPlugin.class.getName()));
        assertEquals(3, o.getPlugins(Plugin.class.getName()).length);
        assertEquals(3, o.getPlugins().length);
        assertNull(o.getPlugin("no.such.Plugin"));
        assertThrows(org.omg.CORBA.INITIALIZE.class,
                     () -> init("com.ibm.CORBA.ORBPluginClass.no.such.Plugin", ""));
    }

    /** Records the interception points it sees; "fail" names a point at which it throws. */
    public static class Recorder extends LocalObject implements ClientRequestInterceptor {
        static final List<String> log = new ArrayList<>();
        final String name;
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

        private void point(String p) {
            log.add(name + "." + p);
            if (fail.equals(p))
                throw new TRANSIENT(name + " fails " + p);
        }
    }

    public static class Initializer extends LocalObject implements ORBInitializer {
        static int slot = -1;
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new Recorder("a"));
                info.add_client_request_interceptor(new Recorder("b"));
                info.add_client_request_interceptor(new Recorder("c"));
                assertThrows(org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName.class,
                             () -> info.add_client_request_interceptor(new Recorder("a")));
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                throw new AssertionError(e);
            }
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
        Recorder[] r = new Recorder[3];
        for (int i = 0; i < 3; i++)
            r[i] = (Recorder) im.getInterceptors()[i];

        Recorder.log.clear();
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(o, 1, "op", true, null, null);
        im.iterateSendRequest(info);
        info.setReply(null);
        im.iterateReceiveReply(info);
        assertEquals(List.of("a.send_request", "b.send_request", "c.send_request",
                             "c.receive_reply", "b.receive_reply", "a.receive_reply"), Recorder.log);

        // b fails at receive_reply: the request code then runs receive_exception for a only
        Recorder.log.clear();
        r[1].fail = "receive_reply";
        info = new ClientRequestInfoImpl(o, 2, "op", true, null, null);
        im.iterateSendRequest(info);
        info.setReply(null);
        ClientRequestInfoImpl i2 = info;
        TRANSIENT t = assertThrows(TRANSIENT.class, () -> im.iterateReceiveReply(i2));
        info.setException(t);
        im.iterateReceiveException(info);
        assertEquals("IDL:omg.org/CORBA/TRANSIENT:1.0", info.received_exception_id());
        assertEquals(List.of("a.send_request", "b.send_request", "c.send_request",
                             "c.receive_reply", "b.receive_reply", "a.receive_exception"), Recorder.log);

        // b fails at send_request: a gets receive_exception, c is never called
        Recorder.log.clear();
        r[1].fail = "send_request";
        ClientRequestInfoImpl i3 = new ClientRequestInfoImpl(o, 3, "op", true, null, null);
        assertThrows(TRANSIENT.class, () -> im.iterateSendRequest(i3));
        assertEquals(List.of("a.send_request", "b.send_request", "a.receive_exception"), Recorder.log);
        assertThrows(BAD_INV_ORDER.class, () -> new ClientRequestInfoImpl(o, 4, "op", true, null, null)
                     .reply_status());
    }

    @Test
    void stringifiedReferencesRoundTrip() {
        ORB o = init();
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(o, "IDL:test/Hello:1.0",
            new com.ibm.rmi.Profile(o, "localhost", 4242, new ObjectKey(new byte[] { 1, 2, 3 })));
        String s = ior.stringify();
        org.omg.CORBA.Object obj = o.string_to_object(s);
        assertTrue(obj instanceof ObjectImpl);
        assertTrue(((ObjectImpl) obj)._get_delegate() instanceof ClientDelegate);
        assertEquals(s, o.object_to_string(obj));
        assertTrue(o.objectToIOR(obj).isEquivalent(ior));
        assertEquals("IDL:test/Hello:1.0", ((ObjectImpl) obj)._ids()[0]);
        assertTrue(obj._is_a("IDL:test/Hello:1.0"), "answered locally from the type id");
        assertSame(o, ((ObjectImpl) obj)._orb());
        String nil = o.object_to_string(null);
        assertNull(o.string_to_object(nil));
        assertThrows(BAD_PARAM.class, () -> o.string_to_object("IOR:zz"));
        assertThrows(BAD_PARAM.class, () -> o.string_to_object("corba:nothing"));
    }

    @Test
    void runReturnsAfterShutdown() throws Exception {
        ORB o = init();
        assertFalse(o.work_pending());
        Thread t = new Thread(o::run);
        t.start();
        Thread.sleep(50);
        assertTrue(t.isAlive());
        o.shutdown(true);
        t.join(5000);
        assertFalse(t.isAlive());
        assertThrows(BAD_INV_ORDER.class, o::work_pending);
    }
}
