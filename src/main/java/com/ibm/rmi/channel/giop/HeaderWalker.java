/*
 * Walks the GIOP header of the messages of one connection. A connection creates it on first use
 * and keeps it; it holds the connection whose negotiated state the walk depends on.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Connection;

public class HeaderWalker {

    private final Connection conn;

    public HeaderWalker(Connection conn) {
        this.conn = conn;
    }
}
