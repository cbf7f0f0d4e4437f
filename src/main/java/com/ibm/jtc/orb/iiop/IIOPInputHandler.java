/*
 * The ORB's input stream over one GIOP message received on the channel. Built over raw message
 * bytes it stands just after the 12-byte header, so the caller reads the message-specific header
 * through it (Message.read); the offset reached is then recorded as the body offset. Built over a
 * parsed message context it stands at the body, the header having been read already.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.rmi.iiop.IIOPInputStream;

public class IIOPInputHandler extends IIOPInputStream {

    private static final long serialVersionUID = 0L;

    private static final int GIOP_HDR_LEN = 12;

    private final MessageHandler handler;

    public IIOPInputHandler(MessageHandler handler) {
        super(handler.getConnection(), handler.getBytes(), handler.getMessage(), 0);
        this.handler = handler;
        int body = handler.getBodyOffset();
        if (body > GIOP_HDR_LEN) {
            skip(body - get_offset());
        } else if (msg.getType() == 7 && !msg.preGIOP12()) {
            // a GIOP 1.2 Fragment header is only its request id
            msg.setRequestId(read_long());
        }
    }

    /** The header is read by whoever parses the message, or was read already. */
    @Override
    protected void readMessageHeader() {
    }

    /**
     * @return the handler of the message bytes; the body is taken to start where reading stands
     *         unless its offset is already known
     */
    public MessageHandler getBufferHandler() {
        if (handler.getBodyOffset() <= GIOP_HDR_LEN && msg.getBodyOffset() < get_offset()) {
            msg.setBodyOffset(get_offset());
        }
        return handler;
    }
}
