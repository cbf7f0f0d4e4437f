/*
 * The CORBA level of the full ORB: its settings (read from the Properties given to ORB.init, then
 * from system properties), object references made from IORs and turned back into IORs, initial
 * references, value factories, portable interceptors run at ORB.init, deferred DII requests, and
 * the run/shutdown lifecycle. The IIOP level (com.ibm.rmi.iiop.ORB) adds connections and streams;
 * com.ibm.CORBA.iiop.ORB is the concrete class ORB.init creates.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

public abstract class ORB extends com.ibm.rmi.ORB {

    private static final String CLASS = ORB.class.getName();

    /** Prefix of this ORB's own settings. */
    public static final String SETTING_PREFIX = "com.ibm.CORBA.";

    /** OMG prefix naming ORBInitializer classes to run at ORB.init. */
    public static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    /** The Properties given to ORB.init (empty when none were given). */
    protected Properties settings = new Properties();

    private final InterceptorManager interceptorManager = new InterceptorManager(this);

    /**
     * Initial references: name -> object (CodecFactory, PICurrent, registered ones), or the
     * stringified reference an -ORBInitRef argument gave, until it is first resolved.
     */
    private final Map initialReferences = new HashMap();

    private final Map valueFactories = new HashMap();

    /** DII requests sent deferred and not yet returned by get_next_response. */
    private final LinkedList deferredRequests = new LinkedList();

    private org.omg.CORBA.Context defaultContext;

    private final Object lifecycle = new Object();
    private boolean shutdownDone = false;

    // ---- settings ----

    /**
     * A setting: the Properties given to ORB.init first, then the system properties.
     */
    public String getSetting(String name) {
        String v = settings.getProperty(name);
        return v != null ? v : System.getProperty(name);
    }

    protected int intSetting(String name, int dflt) {
        String v = getSetting(SETTING_PREFIX + name);
        if (v == null || v.trim().length() == 0)
            return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BAD_PARAM("ORB setting " + SETTING_PREFIX + name + " is not a number: " + v,
                                0, CompletionStatus.COMPLETED_NO);
        }
    }

    protected boolean boolSetting(String name, boolean dflt) {
        String v = getSetting(SETTING_PREFIX + name);
        return v == null ? dflt : ("true".equalsIgnoreCase(v.trim()) || "yes".equalsIgnoreCase(v.trim()));
    }

    protected void set_parameters(String[] args, Properties props) {
        if (props != null)
            settings = props;
        // "-ORBInitRef Name=IOR:..." arguments (CORBA 13.7.4)
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i])) {
                String ref = args[++i];
                int eq = ref.indexOf('=');
                if (eq > 0)
                    initialReferences.put(ref.substring(0, eq), ref.substring(eq + 1));
            }
        }
        initialReferences.put("CodecFactory", new com.ibm.rmi.pi.CodecFactoryImpl(this));
        initialReferences.put("PICurrent", interceptorManager.getPICurrent());
        interceptorManager.runInitializers(classNamesAfter(INITIALIZER_PREFIX), args);
    }

    protected void set_parameters(java.applet.Applet app, Properties props) {
        set_parameters((String[]) null, props);
    }

    /**
     * The class names that follow prefix in the names of the settings given to ORB.init, then of
     * the system properties, each once.
     */
    protected String[] classNamesAfter(String prefix) {
        ArrayList names = new ArrayList();
        collectClassNames(settings.propertyNames(), prefix, names);
        collectClassNames(System.getProperties().propertyNames(), prefix, names);
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void collectClassNames(Enumeration e, String prefix, ArrayList names) {
        while (e.hasMoreElements()) {
            Object k = e.nextElement();
            if (k instanceof String && ((String) k).startsWith(prefix)) {
                String cls = ((String) k).substring(prefix.length());
                if (cls.length() > 0 && !names.contains(cls))
                    names.add(cls);
            }
        }
    }

    /**
     * An instance, made by its public no-arg constructor, of a class a setting names, loaded by
     * the thread's context class loader (else the ORB's).
     */
    public static Object newInstance(String className) throws ReflectiveOperationException {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        Class c = Class.forName(className, true, l != null ? l : ORB.class.getClassLoader());
        return c.getDeclaredConstructor().newInstance();
    }

    /** How many times a failed request is retried (0 = never). */
    public int getRequestRetriesCount() {
        return intSetting("RequestRetriesCount", 0);
    }

    /** Milliseconds to wait before retrying a request. */
    public int getRequestRetriesDelay() {
        return intSetting("RequestRetriesDelay", 0);
    }

    /** Whether a LocateRequest is sent before the first request on a reference. */
    public boolean getLocateRequest() {
        return boolSetting("LocateRequest", false);
    }

    /** Schema (IDR) encoding is never used by this ORB: it writes and expects CDR. */
    public boolean isSchemaEnabled() {
        return false;
    }

    public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any value)
        throws org.omg.CORBA.PolicyError {
        return interceptorManager.createPolicy(type, value);
    }

    /** Never null: an ORB without interceptors has a manager with none registered. */
    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    // ---- object references ----

    /**
     * The IOR of an object reference: the IOR its client delegate was made from, or, for a
     * servant of this ORB, the IOR the server side gives it (connecting it first).
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof com.ibm.CORBA.iiop.DynamicStub)
            obj = ((com.ibm.CORBA.iiop.DynamicStub) obj).getStub();
        if (!(obj instanceof ObjectImpl))
            throw new BAD_PARAM("not an object reference of this ORB: " + obj.getClass().getName(),
                                OMGVMCID.value | 6, CompletionStatus.COMPLETED_NO);
        Delegate d;
        try {
            d = ((ObjectImpl) obj)._get_delegate();
        } catch (org.omg.CORBA.BAD_OPERATION e) {
            d = null;
        }
        if (d instanceof ClientSubcontract)
            return ((ClientSubcontract) d).marshal();
        return servantIOR((ObjectImpl) obj);
    }

    /** The IOR of a servant of this ORB (connecting it if needed). */
    protected abstract IOR servantIOR(ObjectImpl servant);

    public String object_to_string(org.omg.CORBA.Object obj) {
        IOR ior = objectToIOR(obj);
        return ior == null ? nullIORString() : ior.stringify();
    }

    /** The stringified nil reference. */
    protected abstract String nullIORString();

    /**
     * An object reference for an IOR: a stub whose delegate is a new ClientDelegate, created,
     * given the IOR, then this ORB. stubClass, when it is a concrete ObjectImpl, is the stub's
     * class; otherwise a plain reference answering the IOR's type id is made.
     */
    public org.omg.CORBA.Object newObjRef(IOR ior, Class stubClass) {
        ObjectImpl stub = null;
        if (stubClass != null && ObjectImpl.class.isAssignableFrom(stubClass)
            && !java.lang.reflect.Modifier.isAbstract(stubClass.getModifiers())) {
            try {
                stub = (ObjectImpl) stubClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Trc.warn(e, CLASS, "newObjRef");
            }
        }
        if (stub == null)
            stub = new ObjectRef(ior.getTypeId());
        ClientDelegate d = new ClientDelegate();
        d.unmarshal(ior);
        d.setOrb((com.ibm.CORBA.iiop.ORB) this);
        stub._set_delegate(d);
        return stub;
    }

    /** A reference of no particular stub class: it answers the type id of its IOR. */
    public static final class ObjectRef extends ObjectImpl {
        private final String[] ids;

        public ObjectRef(String typeId) {
            ids = new String[] { typeId == null ? "" : typeId };
        }

        public String[] _ids() {
            return ids.clone();
        }
    }

    // ---- initial references ----

    public String[] list_initial_services() {
        synchronized (initialReferences) {
            return (String[]) initialReferences.keySet().toArray(new String[0]);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String name)
        throws org.omg.CORBA.ORBPackage.InvalidName {
        Object ref;
        synchronized (initialReferences) {
            ref = name == null ? null : initialReferences.get(name);
        }
        if (ref instanceof String) {
            org.omg.CORBA.Object obj = string_to_object((String) ref);
            synchronized (initialReferences) {
                initialReferences.put(name, obj);
            }
            return obj;
        }
        if (ref == null)
            throw new org.omg.CORBA.ORBPackage.InvalidName(name);
        return (org.omg.CORBA.Object) ref;
    }

    /**
     * Adds an initial reference (ORBInitInfo.register_initial_reference).
     */
    public void registerInitialReference(String name, org.omg.CORBA.Object obj)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName {
        if (name == null || name.length() == 0 || obj == null)
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(String.valueOf(name));
        synchronized (initialReferences) {
            if (initialReferences.containsKey(name))
                throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(name);
            initialReferences.put(name, obj);
        }
    }

    // ---- value factories ----

    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        synchronized (valueFactories) {
            return (ValueFactory) valueFactories.put(id, factory);
        }
    }

    public void unregister_value_factory(String id) {
        synchronized (valueFactories) {
            valueFactories.remove(id);
        }
    }

    public ValueFactory lookup_value_factory(String id) {
        synchronized (valueFactories) {
            return (ValueFactory) valueFactories.get(id);
        }
    }

    // ---- DII ----

    /** The root property context of this ORB. */
    public synchronized org.omg.CORBA.Context get_default_context() {
        if (defaultContext == null)
            defaultContext = new ContextImpl(this, "", null);
        return defaultContext;
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] reqs) {
        for (int i = 0; i < reqs.length; i++)
            reqs[i].send_oneway();
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] reqs) {
        for (int i = 0; i < reqs.length; i++) {
            reqs[i].send_deferred();
            synchronized (deferredRequests) {
                deferredRequests.add(reqs[i]);
            }
        }
    }

    public boolean poll_next_response() {
        synchronized (deferredRequests) {
            checkDeferred();
            for (Object r : deferredRequests)
                if (((org.omg.CORBA.Request) r).poll_response())
                    return true;
            return false;
        }
    }

    public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction {
        while (true) {
            synchronized (deferredRequests) {
                checkDeferred();
                for (java.util.Iterator it = deferredRequests.iterator(); it.hasNext();) {
                    org.omg.CORBA.Request r = (org.omg.CORBA.Request) it.next();
                    if (r.poll_response()) {
                        it.remove();
                        r.get_response();
                        return r;
                    }
                }
                try {
                    deferredRequests.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new org.omg.CORBA.TRANSIENT("interrupted", 0, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
    }

    /** Called holding deferredRequests: BAD_INV_ORDER when no request is outstanding. */
    private void checkDeferred() {
        if (deferredRequests.isEmpty())
            throw new BAD_INV_ORDER("no deferred request", OMGVMCID.value | 11,
                                    CompletionStatus.COMPLETED_NO);
    }

    // ---- lifecycle ----

    /** Blocks until shutdown. */
    public void run() {
        synchronized (lifecycle) {
            while (!shutdownDone) {
                try {
                    lifecycle.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void shutdown(boolean waitForCompletion) {
        synchronized (lifecycle) {
            if (shutdownDone)
                return;
            shutdownDone = true;
        }
        closeTransport(waitForCompletion);
        synchronized (lifecycle) {
            lifecycle.notifyAll();
        }
    }

    /**
     * Closes listeners and connections (called once by shutdown), with waitForCompletion once
     * the requests in progress have completed.
     */
    protected abstract void closeTransport(boolean waitForCompletion);

    public boolean isShutdown() {
        synchronized (lifecycle) {
            return shutdownDone;
        }
    }

    public void destroy() {
        shutdown(true);
    }

    /** Requests are served by the ORB's own threads, so there is never work for the caller. */
    public boolean work_pending() {
        checkNotShutdown();
        return false;
    }

    public void perform_work() {
        checkNotShutdown();
    }

    protected void checkNotShutdown() {
        if (isShutdown())
            throw new BAD_INV_ORDER("ORB has been shut down", OMGVMCID.value | 4,
                                    CompletionStatus.COMPLETED_NO);
    }
}
