/*
 * The full ORB, the class org.omg.CORBA.ORBClass names: ORB.init(args, props) creates it and
 * hands it its settings. It turns stringified IORs into object references and back, connects
 * servants to the server side, and answers the workload-management plugin from the plugins it
 * was handed. The statics build the encapsulation readers and service contexts the client and
 * connection code use.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.ObjectImpl;

public class ORB extends com.ibm.rmi.iiop.ORB {

    /**
     * A reader over a CDR encapsulation received on conn (or on no connection when conn is
     * null); the caller consumes the byte-order octet.
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] buf, int size, Connection conn) {
        if (conn == null)
            return new EncoderInputStream(orb, buf, size);
        return new EncoderInputStream(orb, buf, size, conn);
    }

    /** A GIOP service context with the given id and context data. */
    public static ServiceContext createServiceContext(int id, byte[] data) {
        return new com.ibm.rmi.ServiceContext(id, data);
    }

    /** The workload-management plugin handed in, or null. */
    public WLMPlugin getWLMPlugin() {
        return (WLMPlugin) getPlugin(WLMPlugin.class.getName());
    }

    // ---- object references ----

    public org.omg.CORBA.Object string_to_object(String str) {
        if (str == null)
            throw new BAD_PARAM("null object reference string", OMGVMCID.value | 7,
                                CompletionStatus.COMPLETED_NO);
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this, str.trim());
        return ior.isNil() ? null : newObjRef(ior, null);
    }

    protected String nullIORString() {
        return new com.ibm.rmi.IOR(this).stringify();
    }

    protected IOR servantIOR(ObjectImpl servant) {
        return getServerGIOP().connect(servant);
    }

    /** Connects a servant (an ObjectImpl that is an InvokeHandler) so that it can be called. */
    public void connect(org.omg.CORBA.Object obj) {
        checkNotShutdown();
        if (!(obj instanceof ObjectImpl))
            throw new BAD_PARAM("not a servant: " + obj, OMGVMCID.value | 6, CompletionStatus.COMPLETED_NO);
        getServerGIOP().connect((ObjectImpl) obj);
    }

    /** Disconnects a servant; calls on it then raise OBJECT_NOT_EXIST. */
    public void disconnect(org.omg.CORBA.Object obj) {
        if (obj instanceof ObjectImpl)
            getServerGIOP().disconnect((ObjectImpl) obj);
    }
}
