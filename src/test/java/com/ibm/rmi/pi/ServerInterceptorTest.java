/*
 * Server request and IOR interceptors, two ORBs over loopback: contexts both ways, slots to and
 * from the servant, an exception a server interceptor raises, an IOR component added.
 */
package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

class ServerInterceptorTest {

    /**
     * CTX is the service-context id both sides write and read; TAG is the tagged component the IOR
     * interceptor adds.
     */
    static final int CTX = 0x7e57, TAG = 0x7e58;
    /**
     * Set by pre_init, which runs for each ORB created with orb(). The server's interceptors and
     * servant use the id held here.
     */
    static int slot;
    /**
     * The server ORB, used to create Anys and to resolve PICurrent inside the servant.
     */
    static ORB anys;
    /**
     * Written by the client's receive_reply with the text the server put in the reply's CTX
     * context.
     */
    static String seenAtClient;

    /**
     * orb() registers it through the ORBInitializerClass property. Each ORB then gets one client,
     * one server and one IOR interceptor, plus one slot.
     */
    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new Client());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Ior());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            slot = info.allocate_slot_id();
        }
        public void post_init(ORBInitInfo info) {}
    }

    static class Named extends LocalObject {
        public String name() { return getClass().getSimpleName(); }
        public void destroy() {}
    }

    static class Client extends Named implements ClientRequestInterceptor {
        public void send_request(ClientRequestInfo ri) {
            // Every request carries "to-server" under CTX; false means an existing context with
            // that id is not replaced.
            ri.add_request_service_context(new ServiceContext(CTX, "to-server".getBytes()), false);
        }
        public void send_poll(ClientRequestInfo ri) {}
        public void receive_reply(ClientRequestInfo ri) {
            seenAtClient = new String(ri.get_reply_service_context(CTX).context_data);
        }
        public void receive_exception(ClientRequestInfo ri) {}
        public void receive_other(ClientRequestInfo ri) {}
    }

    /** Request context into the request's slot; the slot, as the servant left it, into the reply. */
    static class Server extends Named implements ServerRequestInterceptor {
        /**
         * Copies the request's context text into the request's slot before the servant runs, so
         * the servant's PICurrent sees "to-server".
         */
        public void receive_request_service_contexts(ServerRequestInfo ri) {
            try {
                ri.set_slot(slot, any(new String(ri.get_request_service_context(CTX).context_data)));
            } catch (InvalidSlot e) {
                throw new AssertionError(e);
            }
        }
        public void receive_request(ServerRequestInfo ri) {
            // Raised before the servant runs, so the client receives NO_PERMISSION with minor 7.
            if (ri.operation().equals("deny"))
                throw new NO_PERMISSION(7, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        public void send_reply(ServerRequestInfo ri) {
            try {
                // Runs after the servant, so the slot holds the servant's "to-server:arg". The
                // object id bytes are appended after "/", and that text goes back to the client
                // under CTX.
                String s = ri.get_slot(slot).extract_string() + "/" + new String(ri.object_id());
                ri.add_reply_service_context(new ServiceContext(CTX, s.getBytes()), false);
            } catch (InvalidSlot e) {
                throw new AssertionError(e);
            }
        }
        public void send_exception(ServerRequestInfo ri) {}
        public void send_other(ServerRequestInfo ri) {}
    }

    static class Ior extends Named implements IORInterceptor {
        public void establish_components(IORInfo info) {
            info.add_ior_component(new TaggedComponent(TAG, new byte[] { 1, 2, 3 }));
        }
    }

    static Any any(String s) {
        Any a = anys.create_any();
        a.insert_string(s);
        return a;
    }

    /** Replies slot + argument; leaves that in the slot. */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() { return new String[] { "IDL:test/Echo:1.0" }; }
        /**
         * Reads the slot through PICurrent, appends the argument, and writes the result both into
         * the reply and back into the slot. send_reply then finds the servant's value in the
         * request's slot.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                Current pic = (Current) anys.resolve_initial_references("PICurrent");
                String s = pic.get_slot(slot).extract_string() + ":" + in.read_string();
                pic.set_slot(slot, any(s));
                OutputStream out = rh.createReply();
                out.write_string(s);
                return out;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    static ORB orb() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty("com.ibm.CORBA.LocalHost", "localhost");
        // The property name carries the initializer class, and its value is unused. This makes
        // ORB.init create Init and call its pre_init.
        p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        return ORB.init(new String[0], p);
    }

    static String call(ObjectImpl stub, String op) throws Exception {
        // One two-way request with the single argument "arg", returning the reply string. A
        // RemarshalException is not handled here.
        OutputStream out = stub._request(op, true);
        out.write_string("arg");
        return stub._invoke(out).read_string();
    }

    @Test
    void serverInterceptorsRunOnEachRequest() throws Exception {
        ORB server = orb(), client = orb();
        anys = server;
        try {
            Servant s = new Servant();
            server.connect(s);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(s));

            assertEquals("to-server:arg", call(stub, "echo"));
            // The reply context holds the servant's value plus the object id, which starts with
            // "ORB-".
            assertTrue(seenAtClient.startsWith("to-server:arg/ORB-"), seenAtClient);
            NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> call(stub, "deny"));
            assertEquals(7, e.minor);
            // A later echo again gives "to-server:arg", not an accumulated value. The slot is
            // filled from each request's own context, and the denied request changes nothing.
            assertEquals("to-server:arg", call(stub, "echo"));

            // The client's copy of the IOR carries the component the server's IOR interceptor
            // added, with data 1, 2, 3.
            com.ibm.rmi.Profile p = (com.ibm.rmi.Profile)
                ((com.ibm.rmi.corba.ORB) client).objectToIOR(stub).getProfile();
            TaggedComponent c = java.util.Arrays.stream(p.getComponents()).filter(t -> t.tag == TAG)
                .findFirst().get();
            assertArrayEquals(new byte[] { 1, 2, 3 }, c.component_data);
        } finally {
            client.shutdown(false);
            server.shutdown(false);
        }
    }
}
