/*
 * A proxy of the partner's SendingContext CodeBase, the object named by the CodeBase IOR
 * the partner sends in service context 6. Each operation is a remote call to that object
 * (org.omg.SendingContext.CodeBase: implementation URLs, full value descriptions, bases).
 */
package com.ibm.rmi.iiop;

import java.util.function.Consumer;
import java.util.function.Function;

import org.omg.CORBA.Repository;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.SendingContext.CodeBasePackage.URLSeqHelper;
import org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.ClientDelegate;

/**
 * Extends ObjectImpl, so each CodeBase method below is a stub call through the delegate that
 * createFVDCodeBaseDelegate installs. An instance made any other way has no delegate for _request
 * to use.
 */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {

    private static final long serialVersionUID = 1L;

    /**
     * _ids reports both the CodeBase id and the RunTime id.
     */
    private static final String[] IDS = { "IDL:omg.org/SendingContext/CodeBase:1.0",
                                          "IDL:omg.org/SendingContext/RunTime:1.0" };

    /** A proxy calling the CodeBase object named by the IOR. */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR ior) {
        // Steps run in order: the ClientDelegate takes the target from the IOR, gets the ORB, and
        // only then is attached. The cast requires orb to be a com.ibm.CORBA.iiop.ORB.
        FVDCodeBaseDelegate cb = new FVDCodeBaseDelegate();
        ClientDelegate d = new ClientDelegate();
        d.unmarshal(ior);
        d.setOrb((com.ibm.CORBA.iiop.ORB) orb);
        cb._set_delegate(d);
        return cb;
    }

    @Override
    public String[] _ids() {
        // Returns a copy, so callers cannot alter the shared static array.
        return IDS.clone();
    }

    /** Calls op on the CodeBase object, again after a remarshal. */
    private <T> T call(String op, Consumer<OutputStream> args, Function<InputStream, T> result) {
        // A RemarshalException restarts the loop, which builds and sends the request again from
        // the start.
        while (true) {
            // in stays null until _invoke returns, so the finally block passes null when no reply
            // arrived.
            InputStream in = null;
            try {
                OutputStream out = _request(op, true);
                args.accept(out);
                in = _invoke(out);
                return result.apply(in);
            } catch (RemarshalException e) {
                // marshal again
            } catch (ApplicationException e) {
                // Any user exception reply becomes UNKNOWN, naming its repository id and the
                // operation.
                throw new org.omg.CORBA.UNKNOWN("CodeBase." + op + " raised " + e.getId());
            } finally {
                // Runs on every pass, including before a remarshal retry, so each reply is
                // released before the next request.
                _releaseReply(in);
            }
        }
    }

    @Override
    public Repository get_ir() {
        // Sends no arguments and narrows the returned reference to Repository.
        return call("get_ir", out -> { }, in -> RepositoryHelper.narrow(in.read_Object()));
    }

    @Override
    public String implementation(String id) {
        return call("implementation", out -> out.write_string(id), InputStream::read_string);
    }

    @Override
    public String implementationx(String id) {
        return call("implementationx", out -> out.write_string(id), InputStream::read_string);
    }

    @Override
    public String[] implementations(String[] ids) {
        // Sends a RepositoryIdSeq and reads back a URLSeq. metas likewise sends a RepositoryIdSeq
        // but reads a ValueDescSeq.
        return call("implementations", out -> RepositoryIdSeqHelper.write(out, ids), URLSeqHelper::read);
    }

    @Override
    public FullValueDescription meta(String id) {
        return call("meta", out -> out.write_string(id), FullValueDescriptionHelper::read);
    }

    @Override
    public FullValueDescription[] metas(String[] ids) {
        return call("metas", out -> RepositoryIdSeqHelper.write(out, ids), ValueDescSeqHelper::read);
    }

    @Override
    public String[] bases(String id) {
        return call("bases", out -> out.write_string(id), RepositoryIdSeqHelper::read);
    }
}
