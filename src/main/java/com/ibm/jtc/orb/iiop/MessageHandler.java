/*
 * The buffers of one whole GIOP message received on the channel, with the ORB and connection it
 * came on and, once known, the parsed message and the offset where its body starts. It is built
 * either over the raw message bytes, before the header is parsed, or over a parsed message
 * context, to hand the message to the ORB.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

public class MessageHandler extends SimpleBufferHandler {

    private static final int GIOP_HDR_LEN = 12;

    private Message message;
    /** Offset of the body from the start of the message; 0 while the header is unread. */
    private int bodyOffset;

    public MessageHandler(ORB orb, Connection conn, WsByteBuffer[] data) {
        super(orb, conn);
        setBuffers(data);
    }

    public MessageHandler(ORB orb, Connection conn, GIOPMessageContext context) {
        super(orb, conn);
        GIOPMessageContextBase base = (GIOPMessageContextBase) context;
        setBuffers(base.getMessageBody());
        message = (Message) base.getMessage();
        bodyOffset = base.getBodyOffset();
        // The ORB's input streams take getSize() as the whole message length, as the header
        // parse leaves it; the channel's reader records the header's body length instead
        // (Message.setSize takes a whole length and keeps 12 less), so the whole length is put back.
        int length = WsByteBufferUtils.lengthOf(getBuffers());
        if (message.getSize() != length) {
            message.setSize(length + GIOP_HDR_LEN);
        }
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    /** @return a copy of the whole message, header included */
    public byte[] getBytes() {
        return WsByteBufferUtils.asByteArray(getBuffers());
    }
}
