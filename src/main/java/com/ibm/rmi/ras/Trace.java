/*
 * Communication trace: dumps the bytes of a GIOP message sent or received to the java.util.logging
 * logger "com.ibm.rmi.ras.Trace" at INFO, since callers ask for it only when the ORB's
 * communication trace is switched on. The dump names the direction and the two ends of the
 * transport connection, decodes the 12-byte GIOP header when the data starts with one, and lists
 * the bytes 16 to a line in hex with their printable characters.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.rmi.util.Utility;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Trace {

    private static final Logger LOG = Logger.getLogger("com.ibm.rmi.ras.Trace");

    private static final String[] TYPES = {"Request", "Reply", "CancelRequest", "LocateRequest",
        "LocateReply", "CloseConnection", "MessageError", "Fragment"};

    private Trace() {
    }

    /**
     * @param msg      the title of the dump
     * @param header   true when data starts with a GIOP header
     * @param isOutput true for data sent, false for data received
     * @param data     the bytes
     * @param length   how many bytes to dump
     * @param offset   index of the first byte to dump
     * @param conn     the connection the bytes travel on, or null
     */
    public static void dump(String msg, boolean header, boolean isOutput, byte[] data, int length,
                            int offset, TransportConnection conn) {
        if (!LOG.isLoggable(Level.INFO) || data == null) {
            return;
        }
        int end = Math.min(data.length, offset + Math.max(length, 0));
        String nl = Utility.LINE_SEP;
        StringBuilder sb = new StringBuilder(msg).append(nl);
        if (conn != null) {
            String local = conn.getLocalHost() + ":" + conn.getLocalPort();
            String remote = conn.getRemoteHost() + ":" + conn.getRemotePort();
            sb.append(isOutput ? local + " -> " + remote : remote + " -> " + local).append(nl);
        }
        if (header && end - offset >= 12 && data[offset] == 'G' && data[offset + 1] == 'I'
                && data[offset + 2] == 'O' && data[offset + 3] == 'P') {
            boolean little = (data[offset + 6] & 1) != 0;
            int type = data[offset + 7] & 0xff;
            int size = GIOPHeader.readLong(data, offset + 8, little);
            sb.append("GIOP ").append(data[offset + 4]).append('.').append(data[offset + 5])
              .append(little ? " little" : " big").append(" endian, ")
              .append(type < TYPES.length ? TYPES[type] : "type " + type)
              .append(", body size ").append(size & 0xffffffffL).append(nl);
        }
        for (int line = offset; line < end; line += 16) {
            sb.append(String.format("%04x: ", line - offset));
            StringBuilder chars = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < end) {
                    sb.append(String.format("%02x ", data[i] & 0xff));
                    chars.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars).append(nl);
        }
        LOG.info(sb.toString());
    }
}
