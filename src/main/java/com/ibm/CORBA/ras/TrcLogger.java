/*
 * The logger behind ORBRas.orbTrcLogger. Callers pass a numeric trace level, the object (or class
 * name) being traced, the method label and any further values; each call becomes one
 * java.util.logging record. The low bits of the level pick the record's level: 0x04 (entry/exit
 * points) FINER, 0x08 (exceptions) FINE, anything else (detail) FINEST. Nothing here throws.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class TrcLogger {

    private final Logger logger;

    TrcLogger(Logger logger) {
        this.logger = logger;
    }

    public void entry(long level, Object obj, String method, Object... args) {
        log(level, obj, method, "ENTRY", args, null);
    }

    public void exit(long level, Object obj, String method, Object... args) {
        log(level, obj, method, "EXIT", args, null);
    }

    public void trace(long level, Object obj, String method, Object... args) {
        log(level, obj, method, "", args, null);
    }

    public void exception(long level, Object obj, String method, Throwable t) {
        log(level, obj, method, "EXCEPTION", new Object[0], t);
    }

    private static Level toLevel(long level) {
        if ((level & 0x04) != 0) {
            return Level.FINER;
        }
        return ((level & 0x08) != 0) ? Level.FINE : Level.FINEST;
    }

    private void log(long level, Object obj, String method, String kind, Object[] args, Throwable t) {
        Level lvl = toLevel(level);
        if (!logger.isLoggable(lvl)) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder(kind);
            for (Object a : args) {
                if (a instanceof Throwable && t == null) {
                    t = (Throwable) a;
                }
                sb.append(sb.length() == 0 ? "" : " ").append(a);
            }
            // A traced object is named by class and identity, never by its own toString.
            String cls = obj instanceof String || obj == null ? (String) obj
                : obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
            logger.logp(lvl, cls, method, sb.toString(), t);
        } catch (RuntimeException e) {
            // trace must never disturb the traced code
        }
    }
}
