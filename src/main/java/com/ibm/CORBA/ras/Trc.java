/*
 * Static trace calls of the ORB. Every call ends with the class name and the method label of its
 * site; the values before them, joined as they are, form the message. begin, begin1, begin2 and
 * complete mark the start and end of a method (FINER); info, warn, ffdc and fail are logged at FINE
 * with their kind in the message, so trace output never reaches a default console. All go to the
 * java.util.logging logger "com.ibm.CORBA.ras". The hex/str/array helpers are evaluated by callers
 * even with trace off, so the costly ones return objects that format only when the record is
 * written.
 */
package com.ibm.CORBA.ras;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Trc {

    private static final Logger LOG = Logger.getLogger(ORBRas.LOGGER_NAME);

    private Trc() {
    }

    /** True when info-level trace is being recorded. */
    public static boolean enabled() {
        return LOG.isLoggable(Level.FINE);
    }

    public static void begin(Object... args) {
        log(Level.FINER, "BEGIN", args);
    }

    public static void begin1(Object... args) {
        log(Level.FINER, "BEGIN", args);
    }

    public static void begin2(Object... args) {
        log(Level.FINER, "BEGIN", args);
    }

    public static void complete(Object... args) {
        log(Level.FINER, "COMPLETE", args);
    }

    public static void info(Object... args) {
        log(Level.FINE, "INFO", args);
    }

    public static void warn(Object... args) {
        log(Level.FINE, "WARN", args);
    }

    public static void ffdc(Object... args) {
        log(Level.FINE, "FFDC", args);
    }

    public static void fail(Object... args) {
        log(Level.FINE, "FAIL", args);
    }

    /** Hex digits only; the callers write the 0x before them. */
    public static String hex(short s) {
        return Integer.toHexString(s & 0xffff);
    }

    public static String hex(int i) {
        return Integer.toHexString(i);
    }

    /** The unread bytes of the buffers in hex, formatted when written. */
    public static Object hex(final WsByteBuffer[] bufs) {
        return new Object() {
            @Override
            public String toString() {
                return com.ibm.rmi.util.Utility.bytesToHexString(WsByteBufferUtils.asByteArray(bufs));
            }
        };
    }

    public static String str(Object o) {
        return String.valueOf(o);
    }

    /** The elements of the array, formatted when written. */
    public static Object array(final Object[] a) {
        return new Object() {
            @Override
            public String toString() {
                return java.util.Arrays.toString(a);
            }
        };
    }

    private static void log(Level lvl, String kind, Object[] args) {
        if (!LOG.isLoggable(lvl)) {
            return;
        }
        try {
            int n = args.length;
            StringBuilder sb = new StringBuilder(kind).append(": ");
            Throwable thrown = null;
            for (int i = 0; i < n - 2; i++) {
                if (args[i] instanceof Throwable && thrown == null) {
                    thrown = (Throwable) args[i];
                }
                sb.append(args[i]);
            }
            LOG.logp(lvl, n >= 2 ? String.valueOf(args[n - 2]) : null, n >= 1 ? String.valueOf(args[n - 1]) : null,
                     sb.toString(), thrown);
        } catch (RuntimeException e) {
            // trace must never disturb the traced code
        }
    }
}
