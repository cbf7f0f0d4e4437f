package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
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

/** DII requests between two full ORBs over loopback. */
class RequestImplTest {

    static final String OOPS = "IDL:test/Oops:1.0";
    static org.omg.CORBA.ORB server, client;

    /** add(long a, inout long b, out string s) returns a+b, sets b=b*2, s="sum"; "fail" raises Oops. */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/Calc:1.0" };
        }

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
                OutputStream out = rh.createExceptionReply();
                out.write_string(OOPS);
                out.write_string(in.read_string());
                return out;
            }
            throw new BAD_OPERATION(op);
        }
    }

    static org.omg.CORBA.ORB init() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    @BeforeAll
    static void start() {
        server = init();
        client = init();
    }

    @AfterAll
    static void stop() {
        client.shutdown(true);
        server.shutdown(true);
    }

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
        assertEquals(4, r.arguments().item(1).value().extract_long());
        assertEquals("sum", s.extract_string());
        assertEquals(ARG_INOUT.value, r.arguments().item(1).flags());
        assertEquals(ARG_OUT.value, r.arguments().item(2).flags());
    }

    @Test
    void listedUserExceptionComesBackInEnv() throws Exception {
        org.omg.CORBA.Object ref = connect(new Servant());
        Request r = ref._request("fail");
        r.add_in_arg().insert_string("bad input");
        TypeCode tc = client.create_exception_tc(OOPS, "Oops", new StructMember[] {
            new StructMember("why", client.get_primitive_tc(TCKind.tk_string), null) });
        r.exceptions().add(tc);
        r.invoke();
        UnknownUserException e = (UnknownUserException) r.env().exception();
        assertEquals(OOPS, e.except.type().id());
        InputStream in = e.except.create_input_stream();
        assertEquals(OOPS, in.read_string());
        assertEquals("bad input", in.read_string());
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
        assertSame(r, client.get_next_response());
        assertEquals(2, r.return_value().extract_long());

        Request bad = ref._request("nosuch");
        assertThrows(BAD_OPERATION.class, bad::invoke);
        assertTrue(bad.env().exception() instanceof BAD_OPERATION);

        server.disconnect(servant);
        assertThrows(OBJECT_NOT_EXIST.class, () -> ref._request("add").invoke());
    }
}
