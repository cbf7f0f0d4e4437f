/*
 * What a server request interceptor sees of one received request
 * (PortableInterceptor::ServerRequestInfo): request id, operation, object key, the request's
 * service contexts, the reply contexts interceptors add, the reply status, the exception or
 * forward being sent, and the request's slots (its request scope of PICurrent). The server
 * request creates one when server interceptors are registered; the ORB sets the outcome before
 * the ending points run. This ORB serves objects by key without object adapters, so the object
 * id is the whole object key and the adapter's names and policies are not available.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.RequestMessage;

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
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.TRANSPORT_RETRY;
import org.omg.PortableInterceptor.USER_EXCEPTION;

public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo {

    private static final long serialVersionUID = 1L;

    private static final int UNKNOWN_USER_EXCEPTION = OMGVMCID.value | 1;

    private final ORB orb;
    private final RequestMessage request;
    private final Any[] slots;

    private final List<ServiceContext> replyContexts = new ArrayList<ServiceContext>();
    private int status = -1;
    private SystemException exception;
    private IOR forward;

    /** Number of interceptors whose receive_request_service_contexts completed and whose
     *  ending point has not run yet. */
    int flowIndex;
    /** The thread's own slot values while the request's are in PICurrent; set while entered. */
    private Any[] threadSlots;
    private boolean entered;

    public ServerRequestInfoImpl(ORB orb, RequestMessage request) {
        this.orb = orb;
        this.request = request;
        this.slots = new Any[orb.getInterceptorManager().getPICurrent().getSlotCount()];
    }

    // ---- set by the ORB ----

    /**
     * The reply about to be made: its GIOP reply status, the system exception it carries
     * (SYSTEM_EXCEPTION) and the forward target (LOCATION_FORWARD).
     */
    public void setOutcome(int replyStatus, SystemException ex, IOR fwd) {
        this.status = replyStatus;
        this.exception = ex;
        this.forward = fwd;
    }

    /** GIOP reply status of the outcome. */
    public int getReplyStatus() {
        return status;
    }

    public SystemException getSystemException() {
        return exception;
    }

    public IOR getForward() {
        return forward;
    }

    /** True while some interceptor's ending point has still to run. */
    public boolean endingPointsPending() {
        return flowIndex > 0;
    }

    /** The reply service contexts interceptors added, to be sent in the reply header. */
    public com.ibm.CORBA.iiop.ServiceContext[] getAddedReplyContexts() {
        synchronized (replyContexts) {
            com.ibm.CORBA.iiop.ServiceContext[] r = new com.ibm.CORBA.iiop.ServiceContext[replyContexts.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = new com.ibm.rmi.ServiceContext(replyContexts.get(i).context_id,
                                                      replyContexts.get(i).context_data);
            return r;
        }
    }

    /** The request's slots become this thread's PICurrent for the servant. */
    void enter(CurrentImpl current) {
        threadSlots = current.swapSlots(slots.clone());
        entered = true;
    }

    /** The servant's PICurrent values become the request's slots; the thread gets its own back. */
    void leave(CurrentImpl current) {
        if (!entered)
            return;
        entered = false;
        Any[] s = current.swapSlots(threadSlots);
        if (s != null)
            System.arraycopy(s, 0, slots, 0, Math.min(s.length, slots.length));
    }

    // ---- RequestInfo ----

    public int request_id() {
        return request.getRequestId();
    }

    public String operation() {
        return request.getOperation();
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        throw ClientRequestInfoImpl.notAvailable("arguments");
    }

    public TypeCode[] exceptions() {
        throw ClientRequestInfoImpl.notAvailable("exceptions");
    }

    public String[] contexts() {
        throw ClientRequestInfoImpl.notAvailable("contexts");
    }

    public String[] operation_context() {
        throw ClientRequestInfoImpl.notAvailable("operation_context");
    }

    public Any result() {
        throw ClientRequestInfoImpl.notAvailable("result");
    }

    public boolean response_expected() {
        return request.isResponseExpected();
    }

    public short sync_scope() {
        return SYNC_WITH_TRANSPORT.value;
    }

    public short reply_status() {
        switch (status) {
            case ReplyMessage.NO_EXCEPTION:
                return SUCCESSFUL.value;
            case ReplyMessage.USER_EXCEPTION:
                return USER_EXCEPTION.value;
            case ReplyMessage.SYSTEM_EXCEPTION:
                return SYSTEM_EXCEPTION.value;
            case ReplyMessage.LOCATION_FORWARD:
            case ReplyMessage.LOCATION_FORWARD_PERM:
                return LOCATION_FORWARD.value;
            case -1:
                throw notYet("reply_status");
            default: // NEEDS_ADDRESSING_MODE: the client sends the request again
                return TRANSPORT_RETRY.value;
        }
    }

    public org.omg.CORBA.Object forward_reference() {
        if (forward == null)
            throw new BAD_INV_ORDER("reply is not a forward", ClientRequestInfoImpl.BAD_INV_ORDER_POINT,
                                    CompletionStatus.COMPLETED_NO);
        return orb.newObjRef(forward, null);
    }

    public Any get_slot(int id) throws InvalidSlot {
        return CurrentImpl.slot(orb, slots, slots.length, id);
    }

    public ServiceContext get_request_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContexts().get(id);
        if (sc != null)
            return new ServiceContext(id, sc.getContextData());
        throw new BAD_PARAM("no request service context " + id, ClientRequestInfoImpl.BAD_PARAM_NO_CONTEXT,
                            CompletionStatus.COMPLETED_NO);
    }

    public ServiceContext get_reply_service_context(int id) {
        if (status == -1)
            throw notYet("get_reply_service_context");
        return ClientRequestInfoImpl.findContext(replyContexts, id, "reply");
    }

    // ---- ServerRequestInfo ----

    /** The exception being sent; a user exception, which the servant writes after the reply
     *  header, is not known here and reads as UNKNOWN (minor 1) as CORBA says. */
    public Any sending_exception() {
        Any any = orb.create_any();
        if (status == ReplyMessage.SYSTEM_EXCEPTION && exception != null)
            ClientRequestInfoImpl.insertException(orb, any, exception);
        else if (status == ReplyMessage.USER_EXCEPTION)
            ClientRequestInfoImpl.insertException(orb, any, new UNKNOWN("user exception not known",
                UNKNOWN_USER_EXCEPTION, CompletionStatus.COMPLETED_MAYBE));
        else
            throw new BAD_INV_ORDER("no exception is being sent", ClientRequestInfoImpl.BAD_INV_ORDER_POINT,
                                    CompletionStatus.COMPLETED_NO);
        return any;
    }

    /** The object key the request names: this ORB's object id. */
    public byte[] object_id() {
        return request.getObjectKeyObject().getBytes().clone();
    }

    public byte[] adapter_id() {
        throw noAdapter("adapter_id");
    }

    /** The ORB's server id and ORB id are not set: both are empty, as in ORBInitInfo. */
    public String server_id() {
        return "";
    }

    public String orb_id() {
        return "";
    }

    public String[] adapter_name() {
        throw noAdapter("adapter_name");
    }

    public String target_most_derived_interface() {
        throw ClientRequestInfoImpl.notAvailable("target_most_derived_interface");
    }

    public boolean target_is_a(String id) {
        throw ClientRequestInfoImpl.notAvailable("target_is_a");
    }

    public org.omg.CORBA.Policy get_server_policy(int type) {
        throw new INV_POLICY("no policy of type " + type, OMGVMCID.value | 2,
                             CompletionStatus.COMPLETED_NO);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        CurrentImpl.checkSlot(id, slots.length);
        slots[id] = data;
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        ClientRequestInfoImpl.addContext(replyContexts, sc, replace);
    }

    private static NO_RESOURCES noAdapter(String what) {
        return new NO_RESOURCES(what + ": this ORB serves objects without object adapters",
                                OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    private static BAD_INV_ORDER notYet(String what) {
        return new BAD_INV_ORDER(what + " is not available before the reply", ClientRequestInfoImpl.BAD_INV_ORDER_POINT,
                                 CompletionStatus.COMPLETED_NO);
    }
}
