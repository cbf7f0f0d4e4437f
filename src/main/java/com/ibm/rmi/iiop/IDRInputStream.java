/*
 * The reader an EncoderInputStream installs when a schema-driven encoding is agreed with the
 * partner (the ORB has schema use enabled and the partner's extended version allows it). No such
 * encoding is defined for this ORB and it never enables schema use, so this reader reads CDR: it
 * holds only the constructors the facade calls, over the CDR reader it extends. Built from a CDR
 * reader it takes over that reader's buffer, position and state.
 */
package com.ibm.rmi.iiop;

public class IDRInputStream extends CDRInputStream {

    public IDRInputStream(org.omg.CORBA.ORB orb, byte[] body, int size, Connection conn,
            EncoderInputStream parent) {
        super(orb, body, size, conn, parent);
    }

    public IDRInputStream(org.omg.CORBA.ORB orb, byte[] body, int size, boolean littleEndian,
            EncoderInputStream parent) {
        super(orb, body, size, littleEndian, parent);
    }

    public IDRInputStream(EncoderOutputStream os, byte[] body, int offset,
            EncoderInputStream parent) {
        super(os, body, offset, parent);
    }

    public IDRInputStream(CDRInputStream from, EncoderInputStream parent) {
        super(from, parent);
    }

    public IDRInputStream(CDRInputStream from, int offset, EncoderInputStream parent) {
        super(from, offset, parent);
    }
}
