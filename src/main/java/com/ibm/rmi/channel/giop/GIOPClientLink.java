/*
 * The GIOP channel's link for one outbound connection: it opens the TCP connection, builds the
 * ORB's client Connection and the GIOPConnection over it, joins them and starts reading replies.
 * Closing the link closes the TCP connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPChannel;
import com.ibm.wsspi.tcp.channel.TCPConnection;

public class GIOPClientLink implements ConnectionLink, CallLink {

    private final TCPConnection tcp;

    private GIOPClientLink(TCPConnection tcp) {
        this.tcp = tcp;
    }

    /**
     * Connects to host:port.
     * @return the ORB's Connection for it, already reading
     */
    static Connection open(String host, int port, int timeoutMillis, GIOPChannelConfig config,
                           GIOPChannelPlugin plugin) throws Exception {
        ORB orb = config.getOrb();
        TCPConnection tcp = TCPChannel.connect(host, port, timeoutMillis);
        GIOPClientLink link = new GIOPClientLink(tcp);
        try {
            Connection conn = new Connection(orb, orb.getServerGIOP(), false);
            GIOPTransportConnection tc = new GIOPTransportConnection();
            GIOPConnection gc = new GIOPConnection(tcp.getVirtualConnection(), link, conn, tc, config, plugin, tcp);
                tc.setGIOPConnection(gc);
            conn.setContext(link, tc, gc);
            ((MessageReader) gc.getReadInterface()).readFirstMessage();
            return conn;
        } catch (Exception | Error e) {
            tcp.close();
            throw e;
        }
    }

    public void close(VirtualConnection vc, Exception reason) {
        tcp.close();
    }

    /**
     * The ORB is done with the reply it was given; the link holds nothing for it.
     */
    public void destroy(Exception reason) {
    }
}
