/*
 * The GIOP header rules the channel's message reader frames messages by.
 */
package com.ibm.rmi.channel.giop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.junit.jupiter.api.Test;

class GIOPUtilTest {

    /**
     * The message type byte is 0, and the four size bytes are placed in the order given, so the
     * flags byte decides how they are read.
     */
    static byte[] header(int major, int minor, int flags, int... size) {
        return new byte[] {'G', 'I', 'O', 'P', (byte) major, (byte) minor, (byte) flags, 0,
                           (byte) size[0], (byte) size[1], (byte) size[2], (byte) size[3]};
    }

    @Test
    void bodySizeInTheHeadersByteOrder() throws Exception {
        // Flags 0 mean big-endian, so 1,2,3,4 gives 0x01020304. Flags 1 mean little-endian, giving
        // 0x04030201. Flags 3 add the fragment bit to little-endian, and 200,0,0,0 still reads as
        // 200.
        assertEquals(0x01020304, GIOPUtil.msgSize(header(1, 2, 0, 1, 2, 3, 4)));
        assertEquals(0x04030201, GIOPUtil.msgSize(header(1, 0, 1, 1, 2, 3, 4)));
        assertEquals(200, GIOPUtil.msgSize(header(1, 1, 3, 200, 0, 0, 0)));
    }

    @Test
    void bufferFormLeavesPosition() throws Exception {
        byte[] data = new byte[20];
        // The header sits at offset 4, so msgSize must read from the buffer's position and then
        // put the position back to 4.
        System.arraycopy(header(1, 2, 0, 0, 0, 0, 8), 0, data, 4, 12);
        WsByteBuffer b = WsByteBufferPoolManagerImpl.getRef().wrap(data);
        b.position(4);
        assertEquals(8, GIOPUtil.msgSize(b));
        assertEquals(4, b.position());
    }

    @Test
    void refusesWhatIsNoGIOPHeader() {
        // Each case must be refused: a bad magic, major version 2, minor version 3, a big-endian
        // size whose top bit is set, and four bytes that are too short for a header.
        byte[] badMagic = header(1, 2, 0, 0, 0, 0, 0);
        badMagic[0] = 'X';
        assertThrows(GIOPVersionException.class, () -> GIOPUtil.msgSize(badMagic));
        assertThrows(GIOPVersionException.class, () -> GIOPUtil.msgSize(header(2, 0, 0, 0, 0, 0, 0)));
        assertThrows(GIOPVersionException.class, () -> GIOPUtil.msgSize(header(1, 3, 0, 0, 0, 0, 0)));
        assertThrows(GIOPVersionException.class, () -> GIOPUtil.msgSize(header(1, 2, 0, 0x80, 0, 0, 0)));
        assertThrows(GIOPVersionException.class, () -> GIOPUtil.msgSize(new byte[] {'G', 'I', 'O', 'P'}));
    }
}
