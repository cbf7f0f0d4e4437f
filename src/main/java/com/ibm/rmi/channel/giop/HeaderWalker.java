/*
 * Walks the GIOP header of the messages of one connection. A connection creates it on first use
 * and keeps it; nothing asks it for a walk, so it keeps nothing of the connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Connection;

public class HeaderWalker {

    public HeaderWalker(Connection conn) {
    }
}
