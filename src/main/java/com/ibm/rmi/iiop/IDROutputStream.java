/*
 * The writer twin of IDRInputStream, for the schema-driven IDR representation. The ORB writes CDR
 * only: schema use is never turned on and no IDR format is defined, so no IDR writer is ever made.
 * The type exists so that code testing a stream's writer for IDR (Message.write) can name it; it
 * must never be a CDR writer, or such a test would take CDR for IDR.
 */
package com.ibm.rmi.iiop;

public abstract class IDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
}
