/*
 * What an input stream knows of the partner ORB it reads from, for interoperating across ORB
 * levels: the partner's major and minor version and its runtime flags, in the form
 * PartnerVersionUtil tests. NO_IBM_ORB stands for a partner that sent no ORB version, i.e. any
 * other vendor's ORB.
 */
package com.ibm.rmi.util;

public final class Interop {

    public static final Interop NO_IBM_ORB =
        new Interop(PartnerVersionUtil.NOT_SET, PartnerVersionUtil.NOT_SET, (short) 0);

    private final short partnerMajor;
    private final short partnerMinor;
    private final short partnerExtended;

    public Interop(short partnerMajor, short partnerMinor, short partnerExtended) {
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }
}
