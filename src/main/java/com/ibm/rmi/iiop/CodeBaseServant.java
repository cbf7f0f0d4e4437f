/*
 * This ORB's SendingContext CodeBase servant, the object the SendingContextRunTime service
 * context (id 6) names. It answers partners' calls (get_ir, implementation(s), meta(s), bases)
 * from the RMI-IIOP ValueHandler's run-time CodeBase, a servant of that implementation's own
 * IDL types, which it forwards to. The one change: the full value descriptions that CodeBase
 * makes give each member a placeholder IDLType (type_def), an object of no ORB that cannot be
 * marshalled; the member's TypeCode already describes its type, so meta and metas send
 * type_def as a nil reference.
 */
package com.ibm.rmi.iiop;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

class CodeBaseServant extends ObjectImpl implements InvokeHandler {

    private final ObjectImpl target;

    /** A servant for the run-time CodeBase target (an ObjectImpl that is an InvokeHandler). */
    CodeBaseServant(ObjectImpl target) {
        this.target = target;
    }

    /** The target shares this servant's delegate, so it describes values with this ORB. */
    @Override
    public void _set_delegate(Delegate d) {
        super._set_delegate(d);
        target._set_delegate(d);
    }

    @Override
    public String[] _ids() {
        return target._ids();
    }

    @Override
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        if (!op.equals("meta") && !op.equals("metas"))
            return ((InvokeHandler) target)._invoke(op, in, rh);
        boolean many = op.equals("metas");
        try {
            Object arg = many ? RepositoryIdSeqHelper.read(in) : in.read_string();
            Object fvds = target.getClass().getMethod(op, arg.getClass()).invoke(target, arg);
            if (!many)
                fvds = new Object[] { fvds };
            OutputStream out = rh.createReply();
            int n = Array.getLength(fvds);
            if (many)
                out.write_ulong(n);
            for (int i = 0; i < n; i++) {
                Object fvd = Array.get(fvds, i);
                Object members = fvd.getClass().getField("members").get(fvd);
                for (int j = 0; j < Array.getLength(members); j++) {
                    Object m = Array.get(members, j);
                    m.getClass().getField("type_def").set(m, null);
                }
                Class helper = Class.forName(fvd.getClass().getName() + "Helper", true,
                                             fvd.getClass().getClassLoader());
                helper.getMethod("write", OutputStream.class, fvd.getClass()).invoke(null, out, fvd);
            }
            return out;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new UNKNOWN("CodeBase." + op + ": " + e.getCause(), 0, CompletionStatus.COMPLETED_MAYBE);
        } catch (ReflectiveOperationException e) {
            throw new UNKNOWN("CodeBase." + op + ": " + e, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
