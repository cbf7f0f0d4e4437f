/*
 * The code sets an ORB supports for char and wchar data (CONV_FRAME::CodeSetComponentInfo), and
 * the negotiation that picks the transmission code sets for a connection from the client's and
 * the server's components. CodeSetContext is the result that is sent in the CodeSets service
 * context. Implemented by com.ibm.rmi.CodeSetComponentInfo.
 */
package com.ibm.CORBA.iiop;

public interface CodeSetComponentInfo {

    /**
     * Client side: picks the char and wchar transmission code sets for talking to a server that
     * advertised serverInfo. Never null.
     */
    CodeSetContext negotiate(CodeSetComponentInfo serverInfo);

    /** The transmission code sets chosen for a connection (CONV_FRAME::CodeSetContext). */
    interface CodeSetContext {

        int getCharCodeSet();

        int getWCharCodeSet();
    }
}
