/*
 * Small stand-in for the hosting server's buffer manager utilities: operations over arrays of
 * WsByteBuffer. Null entries are skipped everywhere. Counting and copying cover each buffer's
 * unread bytes (position to limit) and never move a position.
 */
package com.ibm.wsspi.buffermgmt;

public final class WsByteBufferUtils {

    private WsByteBufferUtils() {
    }

    /** The unread bytes of all buffers, in order, as one array; positions are left unchanged. */
    public static byte[] asByteArray(WsByteBuffer[] bufs) {
        if (bufs == null) {
            return null;
        }
        byte[] out = new byte[lengthOf(bufs)];
        int at = 0;
        for (WsByteBuffer b : bufs) {
            if (b != null) {
                int n = b.remaining();
                b.duplicate().get(out, at, n);
                at += n;
            }
        }
        return out;
    }

    /** Sum of the unread bytes of the buffers. */
    public static int lengthOf(WsByteBuffer[] bufs) {
        int n = 0;
        if (bufs != null) {
            for (WsByteBuffer b : bufs) {
                if (b != null) {
                    n += b.remaining();
                }
            }
        }
        return n;
    }

    public static void flip(WsByteBuffer[] bufs) {
        if (bufs != null) {
            for (WsByteBuffer b : bufs) {
                if (b != null) {
                    b.flip();
                }
            }
        }
    }

    public static void releaseBufferArray(WsByteBuffer[] bufs) {
        if (bufs != null) {
            for (WsByteBuffer b : bufs) {
                if (b != null) {
                    b.release();
                }
            }
        }
    }
}
