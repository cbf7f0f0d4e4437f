/*
 * Entry point of the ORB's method-level trace. isTrcLogging is the cheap guard callers test before
 * building trace arguments; orbTrcLogger is the logger they then call, and is never null so that
 * unguarded calls are always safe. Both sit over the java.util.logging logger "com.ibm.CORBA.ras":
 * setting that logger to FINER (or finer) in the logging configuration turns the trace on.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ORBRas {

    /** Name of the java.util.logging logger shared by ORBRas and Trc. */
    static final String LOGGER_NAME = "com.ibm.CORBA.ras";

    /** The ORB's trace logger; never null. */
    public static final TrcLogger orbTrcLogger = new TrcLogger(Logger.getLogger(LOGGER_NAME));

    /** True when method-level trace is wanted, read once from the logger's level. */
    public static final boolean isTrcLogging = Logger.getLogger(LOGGER_NAME).isLoggable(Level.FINER);

    private ORBRas() {
    }
}
