/*
 * What the channel path knows of a GIOP connection's negotiated state: code sets, partner ORB
 * version, stream format version and the codebase reference of the peer. The ORB's Connection
 * implements it.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public interface GIOPConnectionInfo {

    IOR getCodeBaseRef(WsByteBuffer[] cbIORbuffers);

    void cacheCodeBaseRef(IOR codeBaseServerIOR, WsByteBuffer[] codeBaseIORBuffers);

    int getCharCodeSet();

    int getWCharCodeSet();

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    byte getStreamFormatVersion();
}
