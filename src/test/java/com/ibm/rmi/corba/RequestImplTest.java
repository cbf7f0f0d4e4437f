/*
 * Starts one server ORB and one client ORB over loopback for the whole class and shuts both down
 * in stop, so every test shares them. Each test exports a Servant on the server, turns it into a
 * client reference through its stringified IOR, and drives it with Dynamic Invocation Interface
 * requests, contexts and deferred sends. The server ORB carries SimpleLSDPlugin, which the
 * forwarding test uses to redirect one object key to another servant. The client ORB registers
 * Init as a client request interceptor, which appends what it sees to the shared static points
 * list that the forwarding test clears and then checks.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ws.orbplugin.SimpleLSDPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_CONTEXT;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CTX_RESTRICT_SCOPE;
import org.omg.CORBA.Context;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/** DII and client interceptors between two full ORBs over loopback. */
class RequestImplTest {

    /**
     * Repository id that the servant writes first in its exception reply and that the client lists
     * as an expected exception, so both ends must agree on it.
     */
    static final String OOPS = "IDL:test/Oops:1.0";
    /**
     * Created once in start and shared by every test; a test that disconnects a servant leaves the
     * ORBs themselves running.
     */
    static org.omg.CORBA.ORB server, client;

    /** add(long a, inout long b, out string s) returns a+b, sets b=b*2, s="sum"; "fail" raises Oops. */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/Calc:1.0" };
        }

        /**
         * Arguments arrive in the order the client added them, and the reply is the return value,
         * then inout, then out values; with a=40 and b=2 the reply is 42, 4, "sum".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("add")) {
                int a = in.read_long(), b = in.read_long();
                OutputStream out = rh.createReply();
                out.write_long(a + b);
                out.write_long(b * 2);
                out.write_string("sum");
                return out;
            }
            if (op.equals("fail")) {
                // The exception body is the repository id followed by the one string member, here
                // the echoed input.
                OutputStream out = rh.createExceptionReply();
                out.write_string(OOPS);
                out.write_string(in.read_string());
                return out;
            }
            // The sent context is a ulong count of strings followed by name/value pairs, so two
            // properties give a count of 4 and the text "user;ann;lang;fr;".
            if (op.equals("ctx")) {
                StringBuilder sb = new StringBuilder();
                for (int n = in.read_ulong(); n > 0; n--)
                    sb.append(in.read_string()).append(';');
                OutputStream out = rh.createReply();
                out.write_string(sb.toString());
                return out;
            }
            // Any other operation name ends as BAD_OPERATION, which deferredAndSystemExceptions
            // relies on for "nosuch".
            throw new BAD_OPERATION(op);
        }
    }

    /**
     * Only the property key matters: it names the plugin or initializer class, and the value is
     * left empty.
     */
    static org.omg.CORBA.ORB init(String key) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty(key, "");
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    @BeforeAll
    static void start() {
        server = init("com.ibm.CORBA.ORBPluginClass." + SimpleLSDPlugin.class.getName());
        client = init("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName());
    }

    /**
     * Filled from interceptor calls on the client ORB, which every test's requests pass through;
     * only the forwarding test clears it and checks its contents.
     */
    static final List<String> points = new ArrayList<>();

    /**
     * Serves as both the ORB initializer and the interceptor, registering itself in pre_init; a
     * DuplicateName there fails the setup as an AssertionError.
     */
    public static class Init extends LocalObject implements ORBInitializer, ClientRequestInterceptor {
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(this);
            } catch (DuplicateName e) {
                throw new AssertionError(e);
            }
        }
        public void post_init(ORBInitInfo info) {}
        public String name() { return ""; }
        public void destroy() {}
        public void send_request(ClientRequestInfo ri) { points.add("send_request " + ri.operation()); }
        public void send_poll(ClientRequestInfo ri) {}
        public void receive_reply(ClientRequestInfo ri) { points.add("receive_reply"); }
        public void receive_exception(ClientRequestInfo ri) { points.add("receive_exception"); }
        /**
         * Records the reply status number; in PortableInterceptor, 3 is LOCATION_FORWARD.
         */
        public void receive_other(ClientRequestInfo ri) { points.add("receive_other " + ri.reply_status()); }
    }

    @Test
    void interceptorsSeeAForwardedRequestSentAgain() {
        Servant a = new Servant(), b = new Servant();
        org.omg.CORBA.Object ref = connect(a);
        // Maps the object key from a's IOR to b's IOR, so a request for a is answered with a
        // forward to b.
        com.ibm.CORBA.iiop.ORB s = (com.ibm.CORBA.iiop.ORB) server;
        ((SimpleLSDPlugin) s.getLSDPlugin()).forward(((com.ibm.rmi.IOR) s.objectToIOR(a)).getProfile()
            .getObjectKeyObject().getBytes(), s.objectToIOR(b));
        points.clear();
        Request r = ref._request("add");
        r.add_in_arg().insert_long(1);
        r.add_inout_arg().insert_long(2);
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        // The first send is answered by the forward, which the interceptor sees as receive_other
        // with status 3, and the ORB then sends the same add again and gets a normal reply.
        assertEquals(List.of("send_request add", "receive_other 3", "send_request add", "receive_reply"), points);
    }

    @AfterAll
    static void stop() {
        // Passing true makes shutdown wait for requests in progress to finish.
        client.shutdown(true);
        server.shutdown(true);
    }

    /**
     * Going through the stringified IOR gives the client a remote reference, so calls cross IIOP
     * instead of staying in one ORB.
     */
    static org.omg.CORBA.Object connect(Servant s) {
        server.connect(s);
        return client.string_to_object(server.object_to_string(s));
    }

    @Test
    void invokeReturnsResultAndOutArguments() throws Exception {
        org.omg.CORBA.Object ref = connect(new Servant());
        Request r = ref._request("add");
        r.add_in_arg().insert_long(40);
        Any b = r.add_named_inout_arg("b");
        b.insert_long(2);
        Any s = r.add_named_out_arg("s");
        s.type(client.get_primitive_tc(TCKind.tk_string));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        r.invoke();
        assertNull(r.env().exception());
        assertEquals(42, r.return_value().extract_long());
        // Item 1 is the inout b, which the servant doubles from 2 to 4.
        assertEquals(4, r.arguments().item(1).value().extract_long());
        assertEquals("sum", s.extract_string());
    }

    @Test
    void listedUserExceptionComesBackInEnv() throws Exception {
        org.omg.CORBA.Object ref = connect(new Servant());
        Request r = ref._request("fail");
        r.add_in_arg().insert_string("bad input");
        TypeCode tc = client.create_exception_tc(OOPS, "Oops", new StructMember[] {
            new StructMember("why", client.get_primitive_tc(TCKind.tk_string), null) });
        // Listing the TypeCode lets the client match OOPS in the reply and report it in env as
        // UnknownUserException, whose except Any holds the id and then the member.
        r.exceptions().add(tc);
        r.invoke();
        UnknownUserException e = (UnknownUserException) r.env().exception();
        assertEquals(OOPS, e.except.type().id());
        InputStream in = e.except.create_input_stream();
        assertEquals(OOPS, in.read_string());
        assertEquals("bad input", in.read_string());
    }

    static Any str(String v) {
        Any a = client.create_any();
        a.insert_string(v);
        return a;
    }

    @Test
    void operationContextFollowsTheArguments() throws Exception {
        Context root = client.get_default_context();
        root.set_one_value("user", str("ann"));
        root.set_one_value("lang", str("en"));
        Context child = root.create_child("app");
        child.set_one_value("lang", str("fr"));
        child.set_one_value("level", str("3"));
        // "l*" matches lang and level in the child; the child's lang hides the root's, so the
        // count is 2, not 3.
        assertEquals(2, child.get_values("", 0, "l*").count());
        assertEquals("fr", child.get_values("", 0, "lang").item(0).value().extract_string());
        // With the scope restricted to "app", the root's user property is out of reach, so the
        // lookup fails with BAD_CONTEXT.
        assertThrows(BAD_CONTEXT.class, () -> child.get_values("app", CTX_RESTRICT_SCOPE.value, "user"));
        child.delete_values("lev*");
        // The pattern delete already removed level, so deleting it by name again finds nothing and
        // throws.
        assertThrows(BAD_CONTEXT.class, () -> child.delete_values("level"));

        Request r = connect(new Servant())._request("ctx");
        r.ctx(child);
        // Only the properties named here are sent, in this order, with lang taken from the child
        // as "fr".
        r.contexts().add("user");
        r.contexts().add("lang");
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        assertEquals("user;ann;lang;fr;", r.return_value().extract_string());
    }

    @Test
    void deferredAndSystemExceptions() throws Exception {
        Servant servant = new Servant();
        org.omg.CORBA.Object ref = connect(servant);
        Request r = ref._request("add");
        r.add_in_arg().insert_long(1);
        r.add_inout_arg().insert_long(1);
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_string));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        client.send_multiple_requests_deferred(new Request[] { r });
        // The deferred request comes back as the same Request object, with 1 + 1 = 2 as its return
        // value.
        assertSame(r, client.get_next_response());
        assertEquals(2, r.return_value().extract_long());

        Request bad = ref._request("nosuch");
        // A system exception from the server is thrown by invoke and is also kept in the request's
        // env.
        assertThrows(BAD_OPERATION.class, bad::invoke);
        assertTrue(bad.env().exception() instanceof BAD_OPERATION);

        server.disconnect(servant);
        // Once the servant is disconnected, the server no longer knows the key and the client gets
        // OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> ref._request("add").invoke());
    }
}
