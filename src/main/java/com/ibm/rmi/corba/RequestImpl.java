/*
 * A Dynamic Invocation Interface request: the caller fills the argument list and return type,
 * then invokes it synchronously, one-way or deferred. The request is marshalled through the
 * target's stub methods (_request/_invoke), so it takes the same client path as a static stub:
 * in and inout arguments are written in order (then the operation context, when contexts()
 * names properties), the result and then the inout and out arguments read back in order. A user
 * exception listed in the exception list comes back in env() as an UnknownUserException holding
 * it; a system exception goes into env() and is thrown.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Every call path (invoke, send_oneway and the deferred thread) goes through doInvoke and records
 * its exception in the one env(). The argument Anys are reused, so out and inout values read back
 * by one invocation are what a later invocation sends for its inout arguments.
 */
public class RequestImpl extends org.omg.CORBA.Request {

    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env;
    private Context ctx;

    /** Deferred invocation state: the thread running it, done once it has finished. */
    private Thread deferred;
    private boolean done;
    private RuntimeException deferredFailure;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
                       NVList arguments, NamedValue result, ExceptionList exceptions,
                       ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Missing containers become empty ORB-made ones, so the loops over count() in doInvoke and
        // readResults never meet null.
        this.arguments = arguments != null ? arguments : orb.create_list(0);
        // The default result is an out value wrapping a fresh Any; its type stays whatever
        // create_any gives until set_return_type changes it.
        this.result = result != null ? result : orb.create_named_value("", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        // Created once per request, so env() keeps the exception from the latest invocation.
        this.env = orb.create_environment();
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return arguments;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    public Any add_in_arg() {
        // The Any handed back is the one held in the list, so the caller fills it before invoking;
        // the position in the list sets the order on the wire.
        return arguments.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return arguments.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return arguments.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        // readResults reads the result with this type, or skips it when the type is tk_void or
        // tk_null.
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        doInvoke(false);
    }

    public void send_oneway() {
        doInvoke(true);
    }

    public synchronized void send_deferred() {
        // A non-null deferred thread marks the request as already sent deferred, so a second
        // send_deferred is refused.
        if (deferred != null)
            throw new BAD_INV_ORDER("request already sent deferred", OMGVMCID.value | 13,
                                    CompletionStatus.COMPLETED_NO);
        // The body runs the same synchronous path on its own thread and keeps any RuntimeException
        // for get_response instead of losing it in the thread.
        deferred = new Thread(() -> {
            RuntimeException failure = null;
            try {
                doInvoke(false);
            } catch (RuntimeException e) {
                failure = e;
            }
            // done and the failure are set under the request's monitor so poll_response and
            // get_response, which hold it too, see both together; notifyAll wakes a waiting
            // get_response.
            synchronized (RequestImpl.this) {
                deferredFailure = failure;
                done = true;
                RequestImpl.this.notifyAll();
            }
        }, "DII " + operation);
        // A daemon thread, so a reply that never comes does not keep the JVM from exiting.
        deferred.setDaemon(true);
        deferred.start();
    }

    public synchronized boolean poll_response() {
        // Polling is only allowed after send_deferred; otherwise checkDeferred raises
        // BAD_INV_ORDER.
        checkDeferred();
        return done;
    }

    public synchronized void get_response() {
        checkDeferred();
        // wait() releases the monitor so the deferred thread can set done; the loop covers wakeups
        // that come before done is true.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the TRANSIENT is raised, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
                throw new org.omg.CORBA.TRANSIENT("interrupted waiting for a deferred reply", 0,
                                                  CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // The failure from the deferred thread is rethrown in the caller's thread, and again on
        // each later get_response.
        if (deferredFailure != null)
            throw deferredFailure;
    }

    private void checkDeferred() {
        if (deferred == null)
            throw new BAD_INV_ORDER("request was not sent deferred", OMGVMCID.value | 13,
                                    CompletionStatus.COMPLETED_NO);
    }

    private void doInvoke(boolean oneway) {
        // The target must be an ObjectImpl stub; marshalling goes through its delegate.
        ObjectImpl stub = (ObjectImpl) target;
        while (true) {
            InputStream in = null;
            try {
                // The second argument tells the stub whether a reply is expected, false for a
                // one-way send.
                OutputStream out = stub._request(operation, !oneway);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // Only in and inout arguments are sent, in list order; out arguments are only
                    // read back.
                    if (nv.flags() == ARG_IN.value || nv.flags() == ARG_INOUT.value)
                        nv.value().write_value(out);
                }
                // The context block is written only when contexts() names at least one property;
                // otherwise nothing follows the arguments.
                if (contexts.count() > 0)
                    writeContext(out);
                in = stub._invoke(out);
                // A one-way send may get no reply stream, so results are read only for a normal
                // invocation with a stream.
                if (!oneway && in != null)
                    readResults(in);
                return;
            } catch (ApplicationException e) {
                // userException either leaves an UnknownUserException in env() and returns, or
                // throws UNKNOWN.
                userException(e);
                return;
            } catch (RemarshalException e) {
                // the delegate asks for the request to be built again
            } catch (SystemException e) {
                // The system exception is stored in env() before it is rethrown, so env() reports
                // it even to callers that catch it.
                env.exception(e);
                throw e;
            } catch (org.omg.CORBA.Bounds e) {
                // Bounds comes from the list accessors while marshalling and is raised as
                // BAD_PARAM.
                throw new org.omg.CORBA.BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
            } finally {
                // Runs on every exit, including before a RemarshalException sends the loop round
                // to build the request again; in is null if no reply was received.
                stub._releaseReply(in);
            }
        }
    }

    /**
     * The operation context (the ctx() values of the names in contexts()) after the arguments,
     * as a sequence of name and value strings.
     */
    private void writeContext(OutputStream out) throws org.omg.CORBA.Bounds {
        // Names and values go into one flat list, so its size is the string count written first:
        // two matching properties give 4, then name, value, name, value.
        java.util.List<String> pairs = new java.util.ArrayList<String>();
        // With no ctx the loop does not run and only a count of 0 is written.
        for (int i = 0; ctx != null && i < contexts.count(); i++) {
            NVList values;
            try {
                // Each entry of contexts() is used as a property pattern, starting from this
                // context's own scope (empty scope name, no flags).
                values = ctx.get_values("", 0, contexts.item(i));
            } catch (org.omg.CORBA.BAD_CONTEXT e) {
                // A name that matches no property is skipped rather than failing the request.
                continue;
            }
            for (int j = 0; j < values.count(); j++) {
                pairs.add(values.item(j).name());
                // Property values are read as strings, so each one must hold a string.
                pairs.add(values.item(j).value().extract_string());
            }
        }
        out.write_ulong(pairs.size());
        for (String p : pairs)
            out.write_string(p);
    }

    private void readResults(InputStream in) throws org.omg.CORBA.Bounds {
        // The result is read first, then out and inout arguments in list order, the reverse of how
        // the server writes its reply.
        Any r = result.value();
        int kind = r.type().kind().value();
        if (kind != TCKind._tk_void && kind != TCKind._tk_null)
            r.read_value(in, r.type());
        for (int i = 0; i < arguments.count(); i++) {
            NamedValue nv = arguments.item(i);
            if (nv.flags() == ARG_OUT.value || nv.flags() == ARG_INOUT.value)
                nv.value().read_value(in, nv.value().type());
        }
    }

    /** A user exception listed in exceptions() goes into env() inside an UnknownUserException. */
    private void userException(ApplicationException e) {
        String id = e.getId();
        try {
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                // The reply's repository id is matched against the TypeCodes in exceptions(); the
                // first match decides how the body is read.
                if (id.equals(tc.id())) {
                    Any a = orb.create_any();
                    // The exception body is decoded from the reply stream with the listed
                    // TypeCode, into a new Any.
                    a.read_value(e.getInputStream(), tc);
                    env.exception(new UnknownUserException(a));
                    // Returns without throwing; the caller learns of the user exception only by
                    // checking env().
                    return;
                }
            }
        } catch (org.omg.CORBA.Bounds | org.omg.CORBA.TypeCodePackage.BadKind x) {
            // a malformed list entry: reported as an unlisted exception below
        }
        // An exception not in the list, or one whose list entry cannot be read, becomes UNKNOWN
        // with OMG minor code 1, stored in env() and thrown.
        UNKNOWN u = new UNKNOWN("user exception not in the exception list: " + id, OMGVMCID.value | 1,
                                CompletionStatus.COMPLETED_MAYBE);
        env.exception(u);
        throw u;
    }
}
