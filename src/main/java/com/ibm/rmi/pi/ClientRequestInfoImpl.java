/*
 * What a client request interceptor sees of one request (PortableInterceptor::ClientRequestInfo):
 * operation, request id, target, the service contexts sent and received, the reply status and
 * what came back. The ORB's request code creates one per request, adds the contexts interceptors
 * put in at send_request to the request it sends, and sets the reply, forward or exception before
 * the receive points run. Arguments, result and exception lists are not known for requests
 * marshalled by stubs, so asking for them raises NO_RESOURCES as CORBA says.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.TRANSPORT_RETRY;
import org.omg.PortableInterceptor.USER_EXCEPTION;

public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo {

    private static final long serialVersionUID = 1L;

    /** OMG minor codes (CORBA 3.0 table 21-1). */
    static final int BAD_INV_ORDER_POINT = OMGVMCID.value | 14;
    static final int BAD_PARAM_NO_CONTEXT = OMGVMCID.value | 26;
    private static final int BAD_INV_ORDER_DUP_CONTEXT = OMGVMCID.value | 15;
    private static final int NO_RESOURCES_NOT_AVAILABLE = OMGVMCID.value | 1;

    private final ORB orb;
    private final int requestId;
    private final String operation;
    private final boolean responseExpected;
    private final org.omg.CORBA.Object target;
    private final IOR effectiveTarget;
    private final Any[] slots;

    private final List<ServiceContext> added = new ArrayList<ServiceContext>();
    private ClientResponse reply;
    private org.omg.CORBA.Object forward;
    private Throwable exception;
    private boolean replied;

    /** Index below which interceptors remain to run at the current receive point. */
    int flowIndex;

    public ClientRequestInfoImpl(ORB orb, int requestId, String operation, boolean responseExpected,
                                 org.omg.CORBA.Object target, IOR effectiveTarget) {
        this.orb = orb;
        this.requestId = requestId;
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.target = target;
        this.effectiveTarget = effectiveTarget;
        this.slots = orb.getInterceptorManager().getPICurrent().copySlots();
    }

    // ---- set by the ORB ----

    public void setReply(ClientResponse response) {
        this.reply = response;
        this.replied = true;
    }

    public void setLocationForward(org.omg.CORBA.Object fwd) {
        this.forward = fwd;
        this.replied = true;
    }

    public void setException(Throwable e) {
        this.exception = e;
        this.replied = true;
    }

    /** The IOR the request is sent to. */
    public IOR getEffectiveTarget() {
        return effectiveTarget;
    }

    /** The service contexts interceptors added at send_request, to be sent with the request. */
    public ServiceContext[] getAddedRequestContexts() {
        synchronized (added) {
            return added.toArray(new ServiceContext[added.size()]);
        }
    }

    // ---- RequestInfo ----

    public int request_id() {
        return requestId;
    }

    public String operation() {
        return operation;
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        throw notAvailable("arguments");
    }

    public TypeCode[] exceptions() {
        throw notAvailable("exceptions");
    }

    public String[] contexts() {
        throw notAvailable("contexts");
    }

    public String[] operation_context() {
        throw notAvailable("operation_context");
    }

    public Any result() {
        throw notAvailable("result");
    }

    static NO_RESOURCES notAvailable(String what) {
        return new NO_RESOURCES(what + " is not available for stub requests",
                                NO_RESOURCES_NOT_AVAILABLE, CompletionStatus.COMPLETED_NO);
    }

    public boolean response_expected() {
        return responseExpected;
    }

    public short sync_scope() {
        return SYNC_WITH_TRANSPORT.value;
    }

    public short reply_status() {
        checkReplied("reply_status");
        Throwable e = exception;
        if (e == null && reply != null) {
            if (reply.isSystemException())
                return SYSTEM_EXCEPTION.value;
            if (reply.isUserException())
                return USER_EXCEPTION.value;
            if (reply.isLocationForward())
                return LOCATION_FORWARD.value;
        }
        if (e instanceof SystemException)
            return SYSTEM_EXCEPTION.value;
        if (e instanceof org.omg.PortableInterceptor.ForwardRequest || forward != null)
            return LOCATION_FORWARD.value;
        if (e != null)
            return USER_EXCEPTION.value;
        return reply == null && responseExpected ? TRANSPORT_RETRY.value : SUCCESSFUL.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        checkReplied("forward_reference");
        if (forward != null)
            return forward;
        if (reply != null && reply.isLocationForward())
            return orb.newObjRef(reply.getForwardedIOR(), null);
        throw new BAD_INV_ORDER("reply is not a forward", BAD_INV_ORDER_POINT,
                                CompletionStatus.COMPLETED_NO);
    }

    public Any get_slot(int id) throws InvalidSlot {
        return CurrentImpl.slot(orb, slots, slots.length, id);
    }

    public ServiceContext get_request_service_context(int id) {
        return findContext(added, id, "request");
    }

    /** The context of the given id in list, else BAD_PARAM; the server side uses it too. */
    static ServiceContext findContext(List<ServiceContext> list, int id, String which) {
        synchronized (list) {
            for (ServiceContext sc : list)
                if (sc.context_id == id)
                    return sc;
        }
        throw new BAD_PARAM("no " + which + " service context " + id, BAD_PARAM_NO_CONTEXT,
                            CompletionStatus.COMPLETED_NO);
    }

    public ServiceContext get_reply_service_context(int id) {
        checkReplied("get_reply_service_context");
        com.ibm.CORBA.iiop.ServiceContext sc = reply == null ? null : reply.getServiceContext(id);
        if (sc == null)
            throw new BAD_PARAM("no reply service context " + id, BAD_PARAM_NO_CONTEXT,
                                CompletionStatus.COMPLETED_NO);
        return new ServiceContext(sc.getId(), sc.getContextData());
    }

    // ---- ClientRequestInfo ----

    public org.omg.CORBA.Object target() {
        return target;
    }

    public org.omg.CORBA.Object effective_target() {
        return effectiveTarget == null ? target : orb.newObjRef(effectiveTarget, null);
    }

    public TaggedProfile effective_profile() {
        if (effectiveTarget instanceof com.ibm.rmi.IOR) {
            for (TaggedProfile p : ((com.ibm.rmi.IOR) effectiveTarget).getTaggedProfiles())
                if (p.tag == org.omg.IOP.TAG_INTERNET_IOP.value)
                    return p;
        }
        throw notAvailable("effective_profile");
    }

    public Any received_exception() {
        Throwable e = receivedException("received_exception");
        Any any = orb.create_any();
        if (!insertException(orb, any, e))
            throw notAvailable("received_exception of " + e.getClass().getName());
        return any;
    }

    public String received_exception_id() {
        return exceptionId(receivedException("received_exception_id"));
    }

    /** Repository id of an exception: the OMG id of a system exception, the Helper's id of a
     *  user exception. */
    static String exceptionId(Throwable e) {
        if (e instanceof org.omg.CORBA.portable.ApplicationException)
            return ((org.omg.CORBA.portable.ApplicationException) e).getId();
        if (e instanceof SystemException && e.getClass().getName().startsWith("org.omg.CORBA."))
            return "IDL:omg.org/CORBA/" + e.getClass().getSimpleName() + ":1.0";
        try {
            return (String) helper(e).getMethod("id").invoke(null);
        } catch (Exception x) {
            return "IDL:" + e.getClass().getName().replace('.', '/') + ":1.0";
        }
    }

    private static Class<?> helper(Throwable e) throws ClassNotFoundException {
        return Class.forName(e.getClass().getName() + "Helper", true, e.getClass().getClassLoader());
    }

    /** Puts the exception into the Any: a user exception through its Helper, a system
     *  exception as the struct of its minor code and completion status. A user exception still
     *  in its reply stream (ApplicationException) stays there for the stub to read. */
    static boolean insertException(ORB orb, Any any, Throwable e) {
        if (e instanceof SystemException) {
            SystemException se = (SystemException) e;
            String id = exceptionId(e);
            TypeCode tc = orb.create_exception_tc(id, e.getClass().getSimpleName(),
                new org.omg.CORBA.StructMember[] {
                    new org.omg.CORBA.StructMember("minor",
                        orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong), null),
                    new org.omg.CORBA.StructMember("completed", orb.create_enum_tc(
                        "IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                        new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" }), null) });
            org.omg.CORBA.portable.OutputStream out = orb.create_output_stream();
            out.write_string(id);
            out.write_ulong(se.minor);
            out.write_ulong(se.completed.value());
            any.read_value(out.create_input_stream(), tc);
            return true;
        }
        try {
            helper(e).getMethod("insert", Any.class, e.getClass()).invoke(null, any, e);
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    /** The exception the reply carries; BAD_INV_ORDER when there is none. */
    private Throwable receivedException(String what) {
        checkReplied(what);
        if (exception != null)
            return exception;
        if (reply != null && reply.isSystemException())
            return reply.getSystemException();
        if (reply != null && reply.isUserException())
            return (Throwable) reply.getUserException();
        throw new BAD_INV_ORDER("no exception received", BAD_INV_ORDER_POINT,
                                CompletionStatus.COMPLETED_NO);
    }

    /** The first component with this tag in the effective profile. */
    public TaggedComponent get_effective_component(int id) {
        return get_effective_components(id)[0];
    }

    /** The components with this tag in the effective profile; BAD_PARAM when there are none. */
    public TaggedComponent[] get_effective_components(int id) {
        List<TaggedComponent> found = new ArrayList<TaggedComponent>();
        com.ibm.CORBA.iiop.Profile p = effectiveTarget == null ? null : effectiveTarget.getProfile();
        if (p instanceof com.ibm.rmi.Profile)
            for (TaggedComponent c : ((com.ibm.rmi.Profile) p).getComponents())
                if (c.tag == id)
                    found.add(c);
        if (found.isEmpty())
            throw new BAD_PARAM("no tagged component " + id, OMGVMCID.value | 28,
                                CompletionStatus.COMPLETED_NO);
        return found.toArray(new TaggedComponent[found.size()]);
    }

    public org.omg.CORBA.Policy get_request_policy(int type) {
        throw new INV_POLICY("no policy of type " + type, OMGVMCID.value | 1,
                             CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        if (replied)
            throw new BAD_INV_ORDER("request already sent", BAD_INV_ORDER_POINT,
                                    CompletionStatus.COMPLETED_NO);
        addContext(added, sc, replace);
    }

    /**
     * Adds sc to list, or puts it in place of the one of its id when replace is true (else
     * BAD_INV_ORDER); the server side uses it too.
     */
    static void addContext(List<ServiceContext> list, ServiceContext sc, boolean replace) {
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).context_id == sc.context_id) {
                    if (!replace)
                        throw new BAD_INV_ORDER("service context " + sc.context_id + " already added",
                                                BAD_INV_ORDER_DUP_CONTEXT, CompletionStatus.COMPLETED_NO);
                    list.set(i, sc);
                    return;
                }
            }
            list.add(sc);
        }
    }

    private void checkReplied(String what) {
        if (!replied)
            throw new BAD_INV_ORDER(what + " is not available at send_request", BAD_INV_ORDER_POINT,
                                    CompletionStatus.COMPLETED_NO);
    }
}
