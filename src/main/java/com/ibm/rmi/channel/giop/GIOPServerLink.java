/*
 * The GIOP channel's link for one connection accepted by an inbound TCP channel: it builds the
 * ORB's server Connection and the GIOPConnection over the TCP connection, joins them, registers
 * the Connection with the ORB's connection table and starts reading messages. Closing the link
 * closes the TCP connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ConnectionTable;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPChannel;
import com.ibm.wsspi.tcp.channel.TCPConnection;

public class GIOPServerLink implements ConnectionLink, CallLink {

    private final TCPChannel channel;
    private final TCPConnection tcp;

    private GIOPServerLink(TCPChannel channel, TCPConnection tcp) {
        this.channel = channel;
        this.tcp = tcp;
    }

    /** @return the inbound channel the connection was accepted on */
    public TCPChannel getChannel() {
        return channel;
    }

    /**
     * Serves a newly accepted connection.
     * @return the ORB's Connection for it, already reading
     */
    static Connection accept(TCPChannel channel, TCPConnection tcp, GIOPChannelConfig config,
                             GIOPChannelPlugin plugin, ConnectionTable table) throws Exception {
        ORB orb = config.getOrb();
        GIOPServerLink link = new GIOPServerLink(channel, tcp);
        Connection conn = new Connection(orb, orb.getServerGIOP(), true);
        GIOPTransportConnection tc = new GIOPTransportConnection();
        GIOPConnection gc = new GIOPConnection(tcp.getVirtualConnection(), link, conn, tc, config, plugin, tcp,
                                               channel.getChannelName());
        tc.setGIOPConnection(gc);
        conn.setContext(link, tc, gc);
        table.putInbound(conn);
        ((MessageReader) gc.getReadInterface()).readFirstMessage();
        return conn;
    }

    public void close(VirtualConnection vc, Exception reason) {
        tcp.close();
    }

    /**
     * The ORB is done with the input it was given; the link holds nothing for it.
     */
    public void destroy(Exception reason) {
    }
}
