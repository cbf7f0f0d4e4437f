/*
 * Reads the 12-byte GIOP message header found at the front of received bytes: it checks the
 * magic and the version and returns the body length announced by the header, in the byte order
 * the header's flags give.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public final class GIOPUtil {

    private static final int GIOP_HDR_LEN = 12;

    private GIOPUtil() {
    }

    /**
     * @param header at least the 12 header bytes
     * @return the body length, without the 12 header bytes
     * @throws GIOPVersionException if the bytes are no GIOP header this ORB reads
     */
    public static int msgSize(byte[] header) throws GIOPVersionException {
        if (header.length < GIOP_HDR_LEN || header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P') {
            throw new GIOPVersionException("not a GIOP header: 0x" + Utility.bytesToHexString(header));
        }
        if (header[4] != Message.HighestGIOPMajor || header[5] < 0 || header[5] > Message.HighestGIOPMinor) {
            throw new GIOPVersionException(header[4] + "." + header[5]);
        }
        int size = GIOPHeader.readLong(header, 8, (header[6] & 0x01) != 0);
        if (size < 0) {
            throw new GIOPVersionException("bad GIOP message size " + Integer.toUnsignedString(size));
        }
        return size;
    }

    /**
     * Reads the header at the buffer's position, which is left unchanged.
     */
    public static int msgSize(WsByteBuffer buffer) throws GIOPVersionException {
        byte[] header = new byte[GIOP_HDR_LEN];
        int position = buffer.position();
        buffer.get(header, 0, GIOP_HDR_LEN);
        buffer.position(position);
        return msgSize(header);
    }
}
