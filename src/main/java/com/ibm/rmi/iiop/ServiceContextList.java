/*
 * The service context list of a GIOP Request or Reply header (IOP::ServiceContextList): a ulong
 * count followed by that many contexts.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.ServiceContext;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ServiceContextList {

    private static final com.ibm.CORBA.iiop.ServiceContext[] NONE = new com.ibm.CORBA.iiop.ServiceContext[0];

    private com.ibm.CORBA.iiop.ServiceContext[] contexts;

    public ServiceContextList() {
        contexts = NONE;
    }

    /** A list of the given contexts; null means an empty list. */
    public ServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] contexts) {
        this.contexts = contexts == null ? NONE : contexts;
    }

    public void read(InputStream in) {
        int n = GIOPHeader.readCount(in);
        java.util.ArrayList<com.ibm.CORBA.iiop.ServiceContext> list = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(ServiceContext.read(in));
        contexts = list.toArray(NONE);
    }

    public void write(OutputStream out) {
        out.write_ulong(contexts.length);
        for (com.ibm.CORBA.iiop.ServiceContext sc : contexts)
            ((ServiceContext) sc).write(out);
    }

    public com.ibm.CORBA.iiop.ServiceContext[] get() {
        return contexts;
    }

    /** The first context with this id, or null. */
    public com.ibm.CORBA.iiop.ServiceContext get(int id) {
        for (com.ibm.CORBA.iiop.ServiceContext sc : contexts) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }
}
