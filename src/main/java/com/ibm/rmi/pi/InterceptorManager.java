/*
 * The ORB's portable interceptors: runs the ORBInitializers named at ORB.init, keeps the client
 * request interceptors they register and PICurrent's slots, and runs the client interception
 * points (server request and IOR interceptors are refused with NO_IMPLEMENT: this ORB's server
 * side runs none). Interception points run as CORBA's flow rules say: send_request in registration order;
 * the receive points, in reverse order, only for the interceptors whose send_request completed.
 * An interceptor that throws at a receive point ends that call with its exception; the request
 * code then runs the point its exception selects, which carries on with the interceptors not yet
 * run (the ClientRequestInfoImpl remembers where the flow is).
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class InterceptorManager {

    private static final String CLASS = InterceptorManager.class.getName();

    private final com.ibm.rmi.corba.ORB orb;
    private final CurrentImpl current;

    private final List<ClientRequestInterceptor> client = new ArrayList<ClientRequestInterceptor>();
    private final Map<Integer, PolicyFactory> policyFactories = new HashMap<Integer, PolicyFactory>();
    private volatile ClientRequestInterceptor[] clientArray = new ClientRequestInterceptor[0];

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
        this.current = new CurrentImpl(orb);
    }

    public CurrentImpl getPICurrent() {
        return current;
    }

    /**
     * Creates each named ORBInitializer (a class with a public no-arg constructor), then runs
     * every pre_init and after them every post_init. A class that cannot be loaded, or an
     * initializer that throws, is traced and skipped.
     */
    public void runInitializers(String[] classNames, String[] args) {
        List<ORBInitializer> inits = new ArrayList<ORBInitializer>();
        for (String cn : classNames) {
            try {
                ClassLoader l = Thread.currentThread().getContextClassLoader();
                Class<?> c = Class.forName(cn, true, l != null ? l : InterceptorManager.class.getClassLoader());
                inits.add((ORBInitializer) c.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Trc.warn(e, CLASS, "runInitializers");
            }
        }
        if (inits.isEmpty())
            return;
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this, args);
        for (ORBInitializer i : inits) {
            try {
                i.pre_init(info);
            } catch (RuntimeException e) {
                Trc.warn(e, CLASS, "runInitializers");
            }
        }
        for (ORBInitializer i : inits) {
            try {
                i.post_init(info);
            } catch (RuntimeException e) {
                Trc.warn(e, CLASS, "runInitializers");
            }
        }
        info.complete();
    }

    // ---- registration (through ORBInitInfo) ----

    void addClient(ClientRequestInterceptor i) throws DuplicateName {
        synchronized (client) {
            checkName(client, i);
            client.add(i);
            clientArray = client.toArray(new ClientRequestInterceptor[client.size()]);
        }
    }

    /** Server request interceptors are not run by this ORB's server side. */
    void addServer(ServerRequestInterceptor i) {
        throw new NO_IMPLEMENT("portable interceptors: server request interceptors are not run",
                               0, CompletionStatus.COMPLETED_NO);
    }

    /** IOR interceptors are not run when this ORB makes IORs. */
    void addIOR(IORInterceptor i) {
        throw new NO_IMPLEMENT("portable interceptors: IOR interceptors are not run",
                               0, CompletionStatus.COMPLETED_NO);
    }

    /** Named interceptors must be unique per kind; anonymous ones (name "") may repeat. */
    private static void checkName(List<? extends Interceptor> list, Interceptor i) throws DuplicateName {
        String n = i.name();
        if (n == null || n.length() == 0)
            return;
        for (Interceptor o : list)
            if (n.equals(o.name()))
                throw new DuplicateName(n);
    }

    /** All registered interceptors, in registration order. */
    public Interceptor[] getInterceptors() {
        return clientArray.clone();
    }

    void registerPolicyFactory(int type, PolicyFactory factory) {
        synchronized (policyFactories) {
            if (policyFactories.containsKey(type))
                throw new BAD_INV_ORDER("policy factory for type " + type + " already registered",
                                        0x4f4d0000 | 12, CompletionStatus.COMPLETED_NO);
            policyFactories.put(type, factory);
        }
    }

    /** A policy made by the factory registered for its type (ORB.create_policy). */
    public Policy createPolicy(int type, Any value) throws PolicyError {
        PolicyFactory f;
        synchronized (policyFactories) {
            f = policyFactories.get(type);
        }
        if (f == null)
            throw new PolicyError(BAD_POLICY.value);
        return f.create_policy(type, value);
    }

    // ---- client interception points ----

    public boolean haveClientInterceptors() {
        return clientArray.length > 0;
    }

    /**
     * send_request on every client interceptor in order. If one throws, the ones before it get
     * receive_exception (system exception) or receive_other (ForwardRequest), and the exception
     * is thrown on.
     */
    public void iterateSendRequest(ClientRequestInfoImpl info) throws ForwardRequest {
        ClientRequestInterceptor[] all = clientArray;
        info.flowIndex = 0;
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].send_request(info);
                info.flowIndex = i + 1;
            } catch (SystemException e) {
                info.setException(e);
                finishAfterSendFailure(info, e);
                throw e;
            } catch (ForwardRequest e) {
                info.setLocationForward(e.forward);
                finishAfterSendFailure(info, e);
                throw e;
            }
        }
    }

    /**
     * A request resent as a new request (new request id) to target, after a location forward:
     * CORBA has send_request run again, on new request info. A ForwardRequest raised there sends
     * it on to that forward target instead; the returned info's getEffectiveTarget() is where the
     * request must go. A system exception raised there is thrown.
     */
    public ClientRequestInfoImpl reissue(ClientRequestInfoImpl old, int requestId, IOR target) {
        while (true) {
            ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb, requestId, old.operation(),
                                                                   old.response_expected(),
                                                                   old.target(), target);
            try {
                iterateSendRequest(info);
                return info;
            } catch (ForwardRequest e) {
                target = orb.objectToIOR(e.forward);
            }
        }
    }

    /** Runs the receive point the send failure selects, replacing the failure as interceptors do. */
    private void finishAfterSendFailure(ClientRequestInfoImpl info, Exception failure) {
        Exception pending = failure;
        while (info.flowIndex > 0) {
            try {
                if (pending instanceof ForwardRequest) {
                    info.setLocationForward(((ForwardRequest) pending).forward);
                    iterateReceiveOther(info);
                } else {
                    info.setException(pending);
                    iterateReceiveException(info);
                }
            } catch (SystemException e) {
                pending = e;
            } catch (ForwardRequest e) {
                pending = e;
            }
        }
    }

    /** receive_reply, in reverse order, for the interceptors still to run. */
    public void iterateReceiveReply(ClientRequestInfoImpl info) {
        ClientRequestInterceptor[] all = clientArray;
        while (info.flowIndex > 0)
            all[--info.flowIndex].receive_reply(info);
    }

    /** receive_other, in reverse order, for the interceptors still to run. */
    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest {
        ClientRequestInterceptor[] all = clientArray;
        while (info.flowIndex > 0)
            all[--info.flowIndex].receive_other(info);
    }

    /** receive_exception, in reverse order, for the interceptors still to run. */
    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest {
        ClientRequestInterceptor[] all = clientArray;
        while (info.flowIndex > 0)
            all[--info.flowIndex].receive_exception(info);
    }
}
