/*
 * An interoperable object reference: a repository type id and a list of tagged profiles, of
 * which the IIOP profile tells where and how to reach the object. Implemented by
 * com.ibm.rmi.IOR, which also reads and parses references.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

public interface IOR {

    /** The "IOR:" form: hex of a CDR encapsulation of the reference. */
    String stringify();

    String getTypeId();

    /** True when this reference names the bootstrap (initial references) service. */
    boolean isBootstrap();

    /** True when other reaches the same object: same host, port and object key. */
    boolean isEquivalent(IOR other);

    /** Writes the reference in CDR (type id, then the tagged profiles). */
    void write(OutputStream out);

    /** The first IIOP profile, or null. */
    Profile getProfile();

    /** The code sets component of the IIOP profile, or null. */
    CodeSetComponentInfo getCodeSetComponentInfo();

    /** The partner ORB's extended version flags carried by the reference, 0 when absent. */
    short getPartnerExtended();

    /** The codebase URL(s) of TAG_JAVA_CODEBASE, or null. */
    String getCodebase();
}
