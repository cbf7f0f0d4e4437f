/*
 * A received GIOP Request on the server side. The constructor parses the Request header
 * (request id, response flags, target, operation, service contexts); the stream is then
 * positioned at the arguments, which the servant reads. It is also the servant's
 * ResponseHandler: the replies it creates are ServerResponseImpl streams for this request.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {

    private final RequestMessage request;

    public ServerRequestImpl(Connection conn, byte[] buf, RequestMessage msg, int offset) {
        super(conn, buf, msg, offset);
        this.request = msg;
    }

    @Override
    protected void readMessageHeader() {
        readRequestOrReplyHeader();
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
                case 1: { // CodeSets
                    CodeSetComponentInfo.CodeSetContext ctx = new CodeSetComponentInfo.CodeSetContext();
                    ctx.read(encapsulation(data));
                    conn.setCodeSets(ctx.getCharCodeSet(), ctx.getWCharCodeSet());
                    break;
                }
                case 6: // SendingContextRunTime
                    conn.setCodeBaseRefByteArray(data);
                    break;
                case 17: // RMICustomMaxStreamFormat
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
        EncoderInputStream in = new EncoderInputStream(conn.getORB(), data, data.length);
        in.consumeEndian();
        return in;
    }

    @Override
    public boolean isOneWay() {
        return !request.isResponseExpected();
    }

    /** No server request interceptors are run on this path. */
    @Override
    public void runInterceptors() {
    }

    @Override
    public boolean hasException() {
        return false;
    }

    @Override
    public boolean needsDelayedProcessing() {
        return false;
    }

    /** A reply of the given status for this request, its header already written. */
    private ServerResponseImpl createResponse(int status) {
        return new ServerResponseImpl(this, new ReplyMessage(conn.getServiceContextReplyList(), request.getRequestId(),
                                      status, request.getGIOPMajor(), request.getGIOPMinor()), null, false);
    }

    @Override
    public OutputStream createReply() {
        return createResponse(ReplyMessage.NO_EXCEPTION);
    }

    @Override
    public OutputStream createExceptionReply() {
        return createResponse(ReplyMessage.USER_EXCEPTION);
    }

    @Override
    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        ServerResponseImpl r = createResponse(ReplyMessage.NEEDS_ADDRESSING_MODE);
        r.write_short(addressingDisposition);
        return r;
    }

    @Override
    public OutputStream createSystemExceptionResponse(SystemException ex) {
        ServerResponseImpl r = createResponse(ReplyMessage.SYSTEM_EXCEPTION);
        Utility.writeSystemException(ex, r);
        return r;
    }

    /** The reply a cancelled request would have had; it is built but never sent. */
    @Override
    public OutputStream createDummyExceptionResponse(SystemException ex) {
        return createSystemExceptionResponse(ex);
    }
}
