/*
 * A small client and server of the ORB, with a hand-written stub and servant (no IDL
 * compiler) of this interface:
 *
 *   interface Greeter { string greet(in string name); long add(in long a, in long b);
 *                       oneway void note(in string text); };
 *
 *   server           connects a servant, prints its IOR and serves requests
 *   client <IOR>     calls the servant named by the IOR and prints the results
 */
package com.ibm.rmi.example;

import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

public class Example {

    static final String[] IDS = { "IDL:example/Greeter:1.0" };

    /** The servant: reads the arguments of each operation and writes its results. */
    public static class GreeterServant extends ObjectImpl implements InvokeHandler {
        @Override
        public String[] _ids() {
            return IDS.clone();
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            switch (op) {
                case "greet": {
                    String name = in.read_string();
                    OutputStream out = rh.createReply();
                    out.write_string("Hello, " + name + "!");
                    return out;
                }
                case "add": {
                    int a = in.read_long();
                    int b = in.read_long();
                    OutputStream out = rh.createReply();
                    out.write_long(a + b);
                    return out;
                }
                case "note": {
                    System.out.println("note: " + in.read_string());
                    return rh.createReply();
                }
                default:
                    throw new BAD_OPERATION(op);
            }
        }
    }

    /** The stub: marshals the arguments into the request and reads the reply. */
    public static class GreeterStub extends ObjectImpl {
        @Override
        public String[] _ids() {
            return IDS.clone();
        }

        public String greet(String name) {
            return call("greet", true, out -> out.write_string(name), InputStream::read_string);
        }

        public int add(int a, int b) {
            return call("add", true, out -> {
                out.write_long(a);
                out.write_long(b);
            }, InputStream::read_long);
        }

        public void note(String text) {
            call("note", false, out -> out.write_string(text), in -> null);
        }

        /** Marshals the arguments, sends the request (again after a remarshal) and reads its result. */
        private <T> T call(String op, boolean responseExpected, Consumer<OutputStream> args,
                           Function<InputStream, T> result) {
            while (true) {
                InputStream in = null;
                try {
                    OutputStream out = _request(op, responseExpected);
                    args.accept(out);
                    in = _invoke(out);
                    return result.apply(in);
                } catch (RemarshalException e) {
                    // marshal again
                } catch (ApplicationException e) {
                    throw new org.omg.CORBA.UNKNOWN("unexpected user exception " + e.getId());
                } finally {
                    _releaseReply(in);
                }
            }
        }
    }

    /** This ORB, with the settings given as system properties (e.g. -Dcom.ibm.CORBA.ListenerPort=...). */
    static ORB init() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return ORB.init(new String[0], p);
    }

    public static void main(String[] args) {
        if (args.length == 1 && args[0].equals("server")) {
            ORB orb = init();
            GreeterServant servant = new GreeterServant();
            orb.connect(servant);
            System.out.println(orb.object_to_string(servant));
            System.out.flush();
            orb.run();
        } else if (args.length == 2 && args[0].equals("client")) {
            ORB orb = init();
            ObjectImpl obj = (ObjectImpl) orb.string_to_object(args[1]);
            GreeterStub greeter = new GreeterStub();
            greeter._set_delegate(obj._get_delegate());
            System.out.println(greeter.greet("world"));
            System.out.println("2 + 3 = " + greeter.add(2, 3));
            greeter.note("sent one-way");
            System.out.println("one-way note sent");
            orb.shutdown(false);
        } else {
            System.err.println("usage: Example server | Example client <IOR>");
            System.exit(2);
        }
    }
}
