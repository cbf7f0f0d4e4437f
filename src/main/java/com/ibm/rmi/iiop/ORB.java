/*
 * The IIOP level of the full ORB: the connection and stream settings Connection reads, the
 * client and server GIOP engines and the transport it builds once and holds, the service
 * contexts it sends first on each connection, the worker pool for received requests, and the
 * plugins a hosting server hands in.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;

public abstract class ORB extends com.ibm.rmi.corba.ORB {

    private static final String CLASS = ORB.class.getName();

    /** Prefix of settings naming plugin classes (no-arg constructor) to load at ORB.init. */
    public static final String PLUGIN_PREFIX = SETTING_PREFIX + "ORBPluginClass.";

    /** Service context id carrying this ORB's version and runtime flags. */
    public static final int PARTNER_VERSION_CONTEXT = 0x49424D12;

    /** Highest RMI custom stream format version written. */
    public static final byte MAX_STREAM_FORMAT_VERSION = 2;

    /** When this class was loaded (identifies this process in connection strings). */
    public static final long orbLoadTime = System.currentTimeMillis();

    private static final AtomicInteger instances = new AtomicInteger();

    /** Number of this ORB instance in this process. */
    public final int thisInstanceNumber = instances.incrementAndGet();

    private final List plugins = new ArrayList();
    private final BufferPool bufferPool = new BufferPool();
    private final com.ibm.rmi.CodeSetComponentInfo codeSets = new com.ibm.rmi.CodeSetComponentInfo();

    private ClientGIOP clientGIOP;
    private ServerGIOP serverGIOP;
    private TransportService transport;
    private ORBThreadPool threadPool;
    private ServiceContext partnerCtx;
    private ServiceContext streamFormatCtx;
    private ObjectImpl codeBase;
    private boolean codeBaseLooked;

    protected void set_parameters(String[] args, java.util.Properties props) {
        super.set_parameters(args, props);
        for (String cls : classNamesAfter(PLUGIN_PREFIX)) {
            if (getPlugin(cls) != null)
                continue;
            try {
                addPlugin((Plugin) newInstance(cls));
            } catch (Exception e) {
                INITIALIZE ex = new INITIALIZE("cannot load ORB plugin " + cls + ": " + e,
                                               0, CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            }
        }
    }

    // ---- plugins ----

    /** Hands a plugin to this ORB (a hosting server does this before use). */
    public void addPlugin(Plugin plugin) {
        if (plugin == null)
            return;
        synchronized (plugins) {
            plugins.add(plugin);
        }
        Trc.info("plugin " + plugin.getClass().getName(), CLASS, "addPlugin");
    }

    /** The first plugin that is an instance of the named class or interface, else null. */
    public Plugin getPlugin(String className) {
        Plugin[] all = getPlugins(className);
        return all.length == 0 ? null : all[0];
    }

    /** The plugins that are instances of the named class or interface. */
    public Plugin[] getPlugins(String className) {
        List found = new ArrayList();
        synchronized (plugins) {
            for (Object p : plugins)
                if (isA(p.getClass(), className))
                    found.add(p);
        }
        return (Plugin[]) found.toArray(new Plugin[found.size()]);
    }

    private static boolean isA(Class c, String name) {
        if (c == null)
            return false;
        if (c.getName().equals(name))
            return true;
        for (Class i : c.getInterfaces())
            if (isA(i, name))
                return true;
        return isA(c.getSuperclass(), name);
    }

    /** The performance-monitoring plugin handed in, or null. */
    public PMIPlugin getPMIServer() {
        return (PMIPlugin) getPlugin(PMIPlugin.class.getName());
    }

    /** The location service plugin handed in, or null. */
    public LSDPlugin getLSDPlugin() {
        return (LSDPlugin) getPlugin(LSDPlugin.class.getName());
    }

    // ---- engines ----

    public synchronized ClientGIOP getClientGIOP() {
        if (clientGIOP == null)
            clientGIOP = new ClientGIOP(this);
        return clientGIOP;
    }

    public synchronized ServerGIOP getServerGIOP() {
        if (serverGIOP == null)
            serverGIOP = new ServerGIOP(this);
        return serverGIOP;
    }

    public synchronized TransportInterface getTransport() {
        if (transport == null)
            transport = new TransportService(this);
        return transport;
    }

    /** Serves until shutdown; the listener starts here if no connect has started it yet. */
    public void run() {
        if (!isShutdown())
            getTransport().startListener();
        super.run();
    }

    /** From within a request this ORB serves, shutdown(true) would wait for itself. */
    public void shutdown(boolean waitForCompletion) {
        ServerGIOP s;
        synchronized (this) {
            s = serverGIOP;
        }
        if (waitForCompletion && s != null && s.isServing()) {
            throw new BAD_INV_ORDER("shutdown(true) from within a request", OMGVMCID.value | 3,
                                    CompletionStatus.COMPLETED_NO);
        }
        super.shutdown(waitForCompletion);
    }

    protected void closeTransport(boolean waitForCompletion) {
        TransportService t;
        synchronized (this) {
            t = transport;
        }
        if (t != null)
            t.shutdown(waitForCompletion);
        ORBThreadPool p;
        synchronized (this) {
            p = threadPool;
        }
        if (p != null)
            p.shutdown();
    }

    /** The pool running received requests when useWorkQueue() is true. */
    public synchronized ORBThreadPool getThreadPool() {
        if (threadPool == null)
            threadPool = new ORBThreadPool("ORB " + thisInstanceNumber + " worker");
        return threadPool;
    }

    public BufferPool getBufferPool() {
        return bufferPool;
    }

    // ---- streams ----

    /** A message stream on the connection for the given GIOP version. */
    public IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor) {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    /** A stream on the connection at this ORB's highest GIOP version (encapsulations). */
    public IIOPOutputStream newOutputStream(Connection conn) {
        return new IIOPOutputStream(this, conn);
    }

    // ---- settings Connection reads ----

    /** Size of a connection's read buffer (at least 256 bytes). */
    public int getBufferSize() {
        return Math.max(256, intSetting("BufferSize", 2048));
    }

    /** Milliseconds to wait for a reply; 0 = wait without limit. */
    public int getRequestTimeout() {
        return intSetting("RequestTimeout", 0);
    }

    /** Milliseconds to wait for a LocateReply; 0 = without limit. */
    public int getLocateRequestTimeout() {
        return intSetting("LocateRequestTimeout", 0);
    }

    /** Milliseconds to wait between the fragments of a message; 0 = without limit. */
    public int getFragmentTimeout() {
        return intSetting("FragmentTimeout", 0);
    }

    /** Largest GIOP message body sent in one piece; bigger ones go as fragments. 0 = never
     *  fragment. */
    public int getFragmentSize() {
        return intSetting("FragmentSize", 0);
    }

    /** Whether an interrupt of a thread waiting for a reply ends the wait. */
    public boolean getAllowUserInterrupt() {
        return boolSetting("AllowUserInterrupt", false);
    }

    /** GIOP 1.2 target addressing used first: 0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr. */
    public short getAddressingDisposition() {
        return (short) intSetting("AddressingDisposition", 0);
    }

    /** How many connections to one endpoint may be open at once. */
    public int getConnectionMultiplicity() {
        return Math.max(1, intSetting("ConnectionMultiplicity", 1));
    }

    /** Whether received requests run on the worker pool (else on the connection's reader). */
    public boolean useWorkQueue() {
        return boolSetting("WorkQueue", true);
    }

    /**
     * Whether the SendingContext run-time context (id 6) is sent: when this ORB can serve a
     * CodeBase, that is when the RMI-IIOP ValueHandler offers a run-time CodeBase servant.
     */
    public boolean getCbSupported() {
        return codeBase() != null;
    }

    /** Whether the connection contexts go on every message, not only the first ones. */
    public boolean alwaysSendConnectionContexts() {
        return boolSetting("AlwaysSendConnectionContexts", false);
    }

    /** Whether a server may call back over a client's own connection. */
    public boolean getClientCallback() {
        return boolSetting("ClientCallback", false);
    }

    /** Whether GIOP messages are dumped to the trace log. */
    public boolean CommTraceIsEnabled() {
        return boolSetting("CommTrace", false);
    }

    /** Port the server listens on; 0 = an ephemeral port. */
    public int getListenerPort() {
        return intSetting("ListenerPort", 0);
    }

    /** Host name written into this server's IORs; null = this host's name. */
    public String getORBServerHost() {
        String h = getSetting(SETTING_PREFIX + "LocalHost");
        return h == null || h.trim().length() == 0 ? null : h.trim();
    }

    // ---- contexts ----

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    /**
     * This ORB's version context: an encapsulation of the runtime flags (ushort, none set) and
     * the packed major/minor version (ulong). Sent first on every connection.
     */
    public synchronized ServiceContext getPartnerServiceCtx() {
        if (partnerCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
            os.putEndian();
            os.write_ushort((short) 0);
            os.write_ulong(PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(),
                                                   PartnerVersionUtil.getORB_MINOR()));
            partnerCtx = com.ibm.CORBA.iiop.ORB.createServiceContext(PARTNER_VERSION_CONTEXT,
                                                                      os.toByteArray());
            os.releaseBuffer();
        }
        return partnerCtx;
    }

    /** RMICustomMaxStreamFormat context: one octet, the highest stream format written. */
    public synchronized ServiceContext getStreamFormatVersionCtx() {
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
            os.putEndian();
            os.write_octet(MAX_STREAM_FORMAT_VERSION);
            streamFormatCtx = com.ibm.CORBA.iiop.ORB.createServiceContext(
                org.omg.IOP.RMICustomMaxStreamFormat.value, os.toByteArray());
            os.releaseBuffer();
        }
        return streamFormatCtx;
    }

    /**
     * This ORB's SendingContext CodeBase servant (one for this ORB, whatever the partner's
     * version): it answers from the RMI-IIOP ValueHandler's run-time CodeBase and is connected
     * through the ServerGIOP so that partners can call it.
     */
    public org.omg.CORBA.Object getCodeBaseServant(PartnerVersion version) {
        ObjectImpl cb = codeBase();
        if (cb == null) {
            throw new INTERNAL("ORB: no SendingContext CodeBase servant (no RMI-IIOP ValueHandler)",
                               0, CompletionStatus.COMPLETED_NO);
        }
        getServerGIOP().connect(cb);
        return cb;
    }

    /** The CodeBase servant, made when the ValueHandler's run-time CodeBase is a servant. */
    private synchronized ObjectImpl codeBase() {
        if (!codeBaseLooked) {
            codeBaseLooked = true;
            try {
                Object rt = javax.rmi.CORBA.Util.createValueHandler().getRunTimeCodeBase();
                if (rt instanceof ObjectImpl && rt instanceof InvokeHandler)
                    codeBase = new CodeBaseServant((ObjectImpl) rt);
            } catch (INITIALIZE | LinkageError e) {
                Trc.info("no RMI-IIOP ValueHandler: " + e, CLASS, "codeBase");
            }
        }
        return codeBase;
    }
}
