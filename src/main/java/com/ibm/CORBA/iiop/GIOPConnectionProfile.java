/*
 * What a channel-framework connection already knows about its partner when a Connection is
 * attached to it: the partner ORB version (packed major/minor and the extended flags) and the
 * partner's code set component, so the Connection starts with the negotiated state.
 */
package com.ibm.CORBA.iiop;

public interface GIOPConnectionProfile {

    /** Packed partner ORB version, unpacked with PartnerVersionUtil.unpackMajor/unpackMinor. */
    int getPartnerVersion();

    short getPartnerExtended();

    CodeSetComponentInfo getCodeSetComponentInfo();
}
