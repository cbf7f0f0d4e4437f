/*
 * Walks the reply headers of one connection to their reply status. A connection creates it on
 * first use and keeps it; nothing asks it for a walk, so it keeps nothing of the connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Connection;

public class ReplyStatusWalker {

    public ReplyStatusWalker(Connection conn) {
    }
}
