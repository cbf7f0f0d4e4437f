/*
 * The ORB's public input stream type. Streams made by the ORB (newInputStream, dup, the Codec, the
 * channel handlers) are of this type; the decoding itself is done by subclasses. Besides the
 * portable reads of CORBA 2.3 it offers position control (mark, reset, rewind, setOffset) and the
 * reading of an encapsulation's byte-order octet.
 */
package com.ibm.CORBA.iiop;

public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

    public CDRInputStream() {
        super();
    }

    /** Returns the current read position, to be handed back to reset(int). */
    public abstract int mark();

    /** Moves the read position back (or on) to a position returned by mark(). */
    public abstract void reset(int position);

    /** Moves the read position back to the start of the stream. */
    public abstract void rewind();

    /** Moves the read position to the given offset from the start of the stream. */
    public abstract void setOffset(int offset);

    /** Prints the bytes of the stream, for diagnosis. */
    public abstract void printBuffer();

    /** Reads the byte-order octet that opens an encapsulation and reads the rest in that order. */
    public abstract void consumeEndian();
}
