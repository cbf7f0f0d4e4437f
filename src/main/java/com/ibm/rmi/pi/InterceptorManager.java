/*
 * The ORB's portable interceptors: runs the ORBInitializers named at ORB.init, keeps the client
 * request, server request and IOR interceptors they register and PICurrent's slots, and runs
 * the interception points. They run as CORBA's flow rules say: send_request in registration
 * order; the receive points, in reverse order, only for the interceptors whose send_request
 * completed. On the server, receive_request_service_contexts in order, then receive_request on
 * those whose first point completed, and one ending point each (send_reply, send_exception or
 * send_other), in reverse order, when the reply is made.
 * An interceptor that throws at a receive point ends that call with its exception; the request
 * code then runs the point its exception selects, which carries on with the interceptors not yet
 * run (the ClientRequestInfoImpl remembers where the flow is). On the server, an interceptor
 * that raises at an ending point changes the reply for the ones after it.
 * IOR interceptors add tagged components to the IIOP profile of each IOR the server side makes.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ReplyMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SystemException;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.TRANSPORT_RETRY;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class InterceptorManager {

    private static final String CLASS = InterceptorManager.class.getName();

    private final com.ibm.rmi.corba.ORB orb;
    private final CurrentImpl current;

    private final List<ClientRequestInterceptor> client = new ArrayList<ClientRequestInterceptor>();
    private final Map<Integer, PolicyFactory> policyFactories = new HashMap<Integer, PolicyFactory>();
    private volatile ClientRequestInterceptor[] clientArray = new ClientRequestInterceptor[0];
    private final List<ServerRequestInterceptor> server = new ArrayList<ServerRequestInterceptor>();
    private volatile ServerRequestInterceptor[] serverArray = new ServerRequestInterceptor[0];
    private final List<IORInterceptor> ior = new ArrayList<IORInterceptor>();
    private volatile IORInterceptor[] iorArray = new IORInterceptor[0];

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
                inits.add((ORBInitializer) com.ibm.rmi.corba.ORB.newInstance(cn));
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

    void addServer(ServerRequestInterceptor i) throws DuplicateName {
        synchronized (server) {
            checkName(server, i);
            server.add(i);
            serverArray = server.toArray(new ServerRequestInterceptor[server.size()]);
        }
    }

    void addIOR(IORInterceptor i) throws DuplicateName {
        synchronized (ior) {
            checkName(ior, i);
            ior.add(i);
            iorArray = ior.toArray(new IORInterceptor[ior.size()]);
        }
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

    void registerPolicyFactory(int type, PolicyFactory factory) {
        synchronized (policyFactories) {
            if (policyFactories.containsKey(type))
                throw new BAD_INV_ORDER("policy factory for type " + type + " already registered",
                                        OMGVMCID.value | 12, CompletionStatus.COMPLETED_NO);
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

    // ---- server interception points ----

    public boolean haveServerInterceptors() {
        return serverArray.length > 0;
    }

    /**
     * The start points of a received request: receive_request_service_contexts on every server
     * interceptor in order, then receive_request on each of them. An exception an interceptor
     * raises is thrown on; the interceptors whose first point completed still get their ending
     * point with the reply.
     */
    public void iterateReceiveRequest(ServerRequestInfoImpl info) throws ForwardRequest {
        ServerRequestInterceptor[] all = serverArray;
        info.flowIndex = 0;
        for (int i = 0; i < all.length; i++) {
            all[i].receive_request_service_contexts(info);
            info.flowIndex = i + 1;
        }
        for (int i = 0; i < info.flowIndex; i++)
            all[i].receive_request(info);
    }

    /** The request's slots become this thread's PICurrent while the servant runs. */
    public void enterServant(ServerRequestInfoImpl info) {
        info.enter(current);
    }

    /** The IOR a ForwardRequest names; BAD_PARAM when it names no object reference. */
    public IOR forwardIOR(ForwardRequest e) {
        IOR target = orb.objectToIOR(e.forward);
        if (target == null)
            throw new BAD_PARAM("ForwardRequest names no object", OMGVMCID.value | 6, CompletionStatus.COMPLETED_NO);
        return target;
    }

    /**
     * The ending points, in reverse order, for the interceptors still to run: send_reply,
     * send_exception or send_other as the info's outcome says. A system exception or
     * ForwardRequest an interceptor raises becomes the outcome for the ones after it. The
     * servant thread's PICurrent values go back into the request's slots first, and the thread
     * gets its own back.
     */
    public void iterateSendPoints(ServerRequestInfoImpl info) {
        ServerRequestInterceptor[] all = serverArray;
        info.leave(current);
        while (info.flowIndex > 0) {
            ServerRequestInterceptor i = all[--info.flowIndex];
            try {
                short status = info.reply_status();
                if (status == SUCCESSFUL.value)
                    i.send_reply(info);
                else if (status == LOCATION_FORWARD.value || status == TRANSPORT_RETRY.value)
                    i.send_other(info);
                else
                    i.send_exception(info);
            } catch (SystemException e) {
                info.setOutcome(ReplyMessage.SYSTEM_EXCEPTION, e, null);
            } catch (ForwardRequest e) {
                try {
                    info.setOutcome(ReplyMessage.LOCATION_FORWARD, null, forwardIOR(e));
                } catch (SystemException x) {
                    info.setOutcome(ReplyMessage.SYSTEM_EXCEPTION, x, null);
                }
            }
        }
    }

    // ---- IOR interceptors ----

    /**
     * The components of a new IIOP profile: the given ones, then those each IOR interceptor's
     * establish_components adds. An exception an interceptor raises is traced and ignored, as
     * CORBA says.
     */
    public TaggedComponent[] establishComponents(TaggedComponent[] base) {
        IORInterceptor[] all = iorArray;
        if (all.length == 0)
            return base;
        List<TaggedComponent> list = new ArrayList<TaggedComponent>(List.of(base));
        IORInfoImpl info = new IORInfoImpl(list);
        for (IORInterceptor i : all) {
            try {
                i.establish_components(info);
            } catch (RuntimeException e) {
                Trc.warn(e, CLASS, "establishComponents");
            }
        }
        return list.toArray(new TaggedComponent[list.size()]);
    }
}
