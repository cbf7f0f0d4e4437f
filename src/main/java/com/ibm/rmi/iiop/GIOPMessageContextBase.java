/*
 * One GIOP message on the channel path: the parsed Message together with its bytes, header
 * included. Incoming, the bytes are the received channel buffers and the body offset tells where
 * the message-specific header ends; the peer's SendingContextRunTime context data is taken from
 * the message's service contexts when it carries one. Outgoing, the bytes are those an output
 * stream wrote, and write sends them.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.channel.giop.GIOPEncoderInputHandler;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class GIOPMessageContextBase implements GIOPMessageContext {

    private static final int GIOP_HDR_LEN = 12;

    private final Message message;
    private final WsByteBuffer[] data;
    private final int bodyOffset;
    private WsByteBuffer[] sendingContextBytes;

    public GIOPMessageContextBase(Message message, WsByteBuffer[] data, int bodyOffset) {
        this.message = message;
        this.data = data;
        this.bodyOffset = bodyOffset;
        ServiceContextList list = (ServiceContextList) getServiceContexts();
        com.ibm.CORBA.iiop.ServiceContext sc = list == null ? null : list.get(org.omg.IOP.SendingContextRunTime.value);
        if (sc != null) {
            sendingContextBytes = ((com.ibm.rmi.ServiceContext) sc).getContextBuffer();
        }
    }

    public GIOPMessageContextBase(Message message, ByteBuffer data) {
        this.message = message;
        this.data = new WsByteBuffer[] {WsByteBufferPoolManagerImpl.getRef().wrap(Arrays.copyOf(data.array(), data.getLength()))};
        this.bodyOffset = 0;
    }

    /**
     * Reads the 12-byte GIOP header from the input handler, which must be attached to the message
     * bytes, and builds the Message it announces.
     */
    public static Message createMessage(GIOPEncoderInputHandler in, WsByteBuffer[] message) throws IOException {
        byte[] header = new byte[GIOP_HDR_LEN];
        for (int i = 0; i < GIOP_HDR_LEN; i++) {
            header[i] = in.read_octet();
        }
        return Message.createMessage(header, 0);
    }

    public Object getMessage() {
        return message;
    }

    public int getType() {
        return message.getType();
    }

    /** A Request says so in its header; a LocateRequest is always answered. */
    public boolean isResponseExpected() {
        if (message instanceof RequestMessage) {
            return ((RequestMessage) message).isResponseExpected();
        }
        return message.getType() == 3;
    }

    public boolean isFragmentToFollow() {
        return message.isFragmentToFollow();
    }

    public Object getServiceContexts() {
        if (message instanceof RequestMessage) {
            return ((RequestMessage) message).getServiceContexts();
        }
        if (message instanceof ReplyMessage) {
            return ((ReplyMessage) message).getServiceContexts();
        }
        return null;
    }

    /** Messages of one request on one connection share its request id. */
    public Object getRequestIdToken() {
        return Integer.valueOf(message.getRequestId());
    }

    public WsByteBuffer[] getSendingContextBytes() {
        return sendingContextBytes;
    }

    public void setSendingContextBytes(WsByteBuffer[] bytes) {
        sendingContextBytes = bytes;
    }

    /** @return the whole message, header included */
    public WsByteBuffer[] getMessageBody() {
        return data;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    /** Told of the reply sent in place of the failed request's own, which the context does not need. */
    public void setExceptionResponse(IIOPOutputStream response) {
    }

    /** Writes the message bytes from offset on to os. */
    public void write(OutputStream os, int offset) throws IOException {
        byte[] bytes = WsByteBufferUtils.asByteArray(data);
        os.write(bytes, offset, bytes.length - offset);
        os.flush();
    }

    public String toString() {
        return "GIOPMessageContextBase[" + message.getTypeName() + " reqId=" + message.getRequestId() + "]";
    }
}
