/*
 * Helpers over arrays of channel buffers, each read from its position to its limit as one run of
 * bytes: the byte at an index of that run, and an independent copy of the run.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    /**
     * @return the byte at index of the bytes remaining in the buffers; positions are not moved
     */
    public static byte get(WsByteBuffer[] buffers, int index) {
        int i = index;
        for (WsByteBuffer b : buffers) {
            if (b == null) {
                continue;
            }
            int n = b.remaining();
            if (i < n) {
                return b.get(b.position() + i);
            }
            i -= n;
        }
        throw new MARSHAL("Index " + index + " beyond the end of the buffers", 1229125858, CompletionStatus.COMPLETED_NO);
    }

    /**
     * @param release whether the source buffers are released once copied
     * @return one buffer holding a copy of the bytes remaining in the buffers
     */
    public static WsByteBuffer[] clone(WsByteBuffer[] buffers, boolean release) {
        if (buffers == null) {
            return null;
        }
        WsByteBuffer copy = WsByteBufferPoolManagerImpl.getRef().wrap(WsByteBufferUtils.asByteArray(buffers));
        if (release) {
            WsByteBufferUtils.releaseBufferArray(buffers);
        }
        return new WsByteBuffer[] {copy};
    }
}
