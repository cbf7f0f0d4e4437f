/*
 * Walks the reply headers of one connection to their reply status. A connection creates it on
 * first use and keeps it; it holds the connection whose negotiated state the walk depends on.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Connection;

public class ReplyStatusWalker {

    private final Connection conn;

    public ReplyStatusWalker(Connection conn) {
        this.conn = conn;
    }
}
