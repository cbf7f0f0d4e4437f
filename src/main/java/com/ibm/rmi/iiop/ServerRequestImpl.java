/*
 * A received GIOP Request on the server side. The constructor parses the Request header
 * (request id, response flags, target, operation, service contexts); the stream is then
 * positioned at the arguments, which the servant reads. It is also the servant's
 * ResponseHandler: the replies it creates are ServerResponseImpl streams for this request.
 * When server request interceptors are registered, runInterceptors runs their start points
 * and each reply runs their ending points before its header is written, so the reply service
 * contexts they add go in it; an exception or forward they raise becomes the reply.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ForwardRequest;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {

    private final RequestMessage request;

    /** What the server interceptors see of this request; null when none run. */
    private ServerRequestInfoImpl info;
    /** The system exception a start point raised, or a Forwarded for its ForwardRequest. */
    private SystemException startFailure;

    /**
     * Carries a forward target out of the servant's reply creation (or out of the dispatcher)
     * to the code that answers it with a LOCATION_FORWARD reply. A system exception, so that
     * skeletons pass it on unchanged.
     */
    public static final class Forwarded extends SystemException {
        private static final long serialVersionUID = 1L;
        public final transient IOR target;

        public Forwarded(IOR target) {
            super("request forwarded", 0, CompletionStatus.COMPLETED_NO);
            this.target = target;
        }
    }

    public ServerRequestImpl(Connection conn, byte[] buf, RequestMessage msg, int offset) {
        super(conn, buf, msg, offset);
        this.request = msg;
    }

    /**
     * Takes the per-connection contexts of the request into the connection: code sets (1),
     * the partner's CodeBase (6), its stream format version (17) and its ORB version; the
     * arguments are then read in the negotiated code sets.
     */
    public void consumeServiceContexts() {
        com.ibm.CORBA.iiop.ServiceContext[] list = request.getServiceContexts().get();
        for (int i = 0; i < list.length; i++) {
            byte[] data = list[i].getContextData();
            switch (list[i].getId()) {
                case org.omg.IOP.CodeSets.value: {
                    CodeSetComponentInfo.CodeSetContext ctx = new CodeSetComponentInfo.CodeSetContext();
                    ctx.read(encapsulation(data));
                    // Code sets this ORB cannot convert are refused before the connection
                    // takes them, so the exception reply is still written in the defaults.
                    if (!((CodeSetComponentInfo) conn.getCodeSetComponentInfo()).validate(ctx)) {
                        throw new DATA_CONVERSION("CodeSetComponent 0x" + Utility.bytesToHexString(data)
                                                  + " appears to be invalid.", 0x4942F388,
                                                  CompletionStatus.COMPLETED_NO);
                    }
                    conn.setCodeSets(ctx.getCharCodeSet(), ctx.getWCharCodeSet());
                    break;
                }
                case org.omg.IOP.SendingContextRunTime.value:
                    conn.setCodeBaseRefByteArray(data);
                    break;
                case org.omg.IOP.RMICustomMaxStreamFormat.value:
                    conn.setStreamFormatVersion(encapsulation(data).read_octet());
                    break;
                case ORB.PARTNER_VERSION_CONTEXT: {
                    EncoderInputStream in = encapsulation(data);
                    short extended = in.read_short();
                    int packed = in.read_long();
                    if (packed == 0) {
                        conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, extended);
                    } else {
                        conn.setPartnerVersion(PartnerVersionUtil.unpackMajor(packed),
                                               PartnerVersionUtil.unpackMinor(packed), extended);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (conn.getCharCodeSet() != 0) {
            setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
        }
    }

    private EncoderInputStream encapsulation(byte[] data) {
        return com.ibm.rmi.IOR.openEncapsulation(conn.getORB(), data);
    }

    @Override
    public boolean isOneWay() {
        return !request.isResponseExpected();
    }

    private InterceptorManager interceptors() {
        return conn.getORB().getInterceptorManager();
    }

    /**
     * The server interceptors' start points. An exception or forward they raise is kept: the
     * dispatcher answers it (checkInterceptors) instead of running the servant.
     */
    @Override
    public void runInterceptors() {
        InterceptorManager im = interceptors();
        if (info != null || !im.haveServerInterceptors())
            return;
        info = new ServerRequestInfoImpl(conn.getORB(), request);
        try {
            im.iterateReceiveRequest(info);
        } catch (SystemException e) {
            startFailure = e;
        } catch (ForwardRequest e) {
            try {
                startFailure = new Forwarded(im.forwardIOR(e));
            } catch (SystemException x) {
                startFailure = x;
            }
        }
    }

    /** True when a start point raised an exception or a forward. */
    @Override
    public boolean hasException() {
        return startFailure != null;
    }

    /**
     * Called before the servant runs: throws what a start point raised (its system exception,
     * or a Forwarded); otherwise the request's slots become the thread's PICurrent.
     */
    public void checkInterceptors() {
        if (startFailure != null)
            throw startFailure;
        if (info != null)
            interceptors().enterServant(info);
    }

    /**
     * Runs the ending points still due, for a reply of this status; throws the system exception
     * or Forwarded an interceptor raised instead.
     */
    private void endingPoints(int status, SystemException ex, IOR forward) {
        if (info == null || !info.endingPointsPending())
            return;
        info.setOutcome(status, ex, forward);
        interceptors().iterateSendPoints(info);
        if (info.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION && info.getSystemException() != ex)
            throw info.getSystemException();
        if (info.getReplyStatus() == ReplyMessage.LOCATION_FORWARD && info.getForward() != forward)
            throw new Forwarded(info.getForward());
    }

    /** A one-way request gets its ending points when the servant is done (no reply is made). */
    public void endOneWay() {
        try {
            endingPoints(ReplyMessage.NO_EXCEPTION, null, null);
        } catch (SystemException e) {
            // no reply to carry it
        }
    }

    @Override
    public boolean needsDelayedProcessing() {
        return false;
    }

    /**
     * A reply of the given status for this request, its header already written: the
     * connection's initial reply contexts and those the interceptors added.
     */
    private ServerResponseImpl createResponse(int status, IOR forward) {
        com.ibm.CORBA.iiop.ServiceContext[] initial = conn.getServiceContextReplyList();
        com.ibm.CORBA.iiop.ServiceContext[] contexts = initial;
        if (info != null) {
            com.ibm.CORBA.iiop.ServiceContext[] added = info.getAddedReplyContexts();
            int n = initial == null ? 0 : initial.length;
            contexts = new com.ibm.CORBA.iiop.ServiceContext[n + added.length];
            if (n > 0)
                System.arraycopy(initial, 0, contexts, 0, n);
            System.arraycopy(added, 0, contexts, n, added.length);
        }
        return new ServerResponseImpl(this, new ReplyMessage(contexts, request.getRequestId(), status,
                                      request.getGIOPMajor(), request.getGIOPMinor()),
                                      forward, forward != null, initial != null && initial.length > 0);
    }

    @Override
    public OutputStream createReply() {
        endingPoints(ReplyMessage.NO_EXCEPTION, null, null);
        return createResponse(ReplyMessage.NO_EXCEPTION, null);
    }

    @Override
    public OutputStream createExceptionReply() {
        endingPoints(ReplyMessage.USER_EXCEPTION, null, null);
        return createResponse(ReplyMessage.USER_EXCEPTION, null);
    }

    @Override
    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        try {
            endingPoints(ReplyMessage.NEEDS_ADDRESSING_MODE, null, null);
        } catch (Forwarded f) {
            return createLocationForward(f.target);
        } catch (SystemException e) {
            return createSystemExceptionResponse(e);
        }
        ServerResponseImpl r = createResponse(ReplyMessage.NEEDS_ADDRESSING_MODE, null);
        r.write_short(addressingDisposition);
        return r;
    }

    /** A SYSTEM_EXCEPTION reply carrying ex; a Forwarded is answered with a LOCATION_FORWARD. */
    @Override
    public OutputStream createSystemExceptionResponse(SystemException ex) {
        if (ex instanceof Forwarded)
            return createLocationForward(((Forwarded) ex).target);
        try {
            endingPoints(ReplyMessage.SYSTEM_EXCEPTION, ex, null);
        } catch (Forwarded f) {
            return createLocationForward(f.target);
        } catch (SystemException e) {
            ex = e;
        }
        ServerResponseImpl r = createResponse(ReplyMessage.SYSTEM_EXCEPTION, null);
        Utility.writeSystemException(ex, r);
        return r;
    }

    /** A LOCATION_FORWARD reply sending the client to target. */
    public OutputStream createLocationForward(IOR target) {
        try {
            endingPoints(ReplyMessage.LOCATION_FORWARD, null, target);
        } catch (Forwarded f) {
            target = f.target;
        } catch (SystemException e) {
            return createSystemExceptionResponse(e);
        }
        return createResponse(ReplyMessage.LOCATION_FORWARD, target);
    }

    /** The reply a cancelled request would have had; it is built but never sent. */
    @Override
    public OutputStream createDummyExceptionResponse(SystemException ex) {
        return createSystemExceptionResponse(ex);
    }
}
