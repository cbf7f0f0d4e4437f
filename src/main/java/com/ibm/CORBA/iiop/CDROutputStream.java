/*
 * The ORB's CDR output stream type: a CORBA 2.3 portable output stream that can also write the
 * byte-order octet that opens an encapsulation, hand back everything written so far as one array,
 * and give its buffer back to the pool. EncoderOutputStream is the implementation.
 */
package com.ibm.CORBA.iiop;

public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    /** Writes the stream's byte order as one boolean octet (true = little-endian). */
    public abstract void putEndian();

    /** Returns a copy of the bytes written so far, from the stream start. */
    public abstract byte[] toByteArray();

    /** Gives the stream's buffer back to its pool; the stream is not written after this. */
    public abstract void releaseBuffer();
}
