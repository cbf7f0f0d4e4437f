/*
 * A strategy a reader may be given for aligning its position; when none is given (null) the
 * reader aligns on CDR boundaries relative to the start of its data.
 */
package com.ibm.jtc.orb.nio;

public interface Aligner {
}
