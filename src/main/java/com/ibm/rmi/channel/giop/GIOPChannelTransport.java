/*
 * The ORB's transport over the channel framework, used when a hosting server has told the ORB
 * to use it (setToUseChannelFramework). It owns the ORB's GIOP channel configuration and plugin,
 * opens outbound connections through GIOP client links and accepts inbound ones on an inbound
 * TCP channel through GIOP server links. The ORB is registered with the GIOP channel helper
 * under the chain name.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ConnectionTable;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.wsspi.tcp.channel.TCPChannel;
import com.ibm.wsspi.tcp.channel.TCPConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GIOPChannelTransport {

    private static final String CLASS = GIOPChannelTransport.class.getName();

    private final ConnectionTable table;
    private final GIOPChannelConfig config;
    private final GIOPChannelPlugin plugin;
    private final String chainName;
    private TCPChannel inbound;
    private int listenPort;

    public GIOPChannelTransport(ORB orb, ConnectionTable table) {
        this.table = table;
        this.chainName = "GIOP-" + Integer.toHexString(System.identityHashCode(orb));
        Map<String, Object> args = new HashMap<>();
        args.put(ORBChannelHelper.ORB, orb);
        this.plugin = new GIOPChannelPluginImpl(args);
        this.config = new GIOPChannelConfig(orb);
        GIOPChannelHelper.setOrb(chainName, (com.ibm.CORBA.iiop.ORB) orb);
    }

    /**
     * Opens a connection to host:port; the caller keeps it in the connection table.
     */
    public Connection connect(String host, int port) {
        try {
            return GIOPClientLink.open(host, port, 0, config, plugin);
        } catch (Exception e) {
            throw TransportService.commFailure("cannot connect to " + host + ":" + port + " through the channel", e);
        }
    }

    /**
     * Starts accepting on port (0 for an ephemeral one) unless already accepting.
     * @return the port accepted on
     */
    public synchronized int listen(int port) throws IOException {
        if (inbound == null) {
            TCPChannel channel = new TCPChannel(chainName);
            listenPort = channel.start(null, port, tcp -> accept(channel, tcp));
            inbound = channel;
        }
        return listenPort;
    }

    private void accept(TCPChannel channel, TCPConnection tcp) {
        try {
            GIOPServerLink.accept(channel, tcp, config, plugin, table);
        } catch (Exception e) {
            Trc.warn(e, CLASS, "accept");
            tcp.close();
        }
    }

    /**
     * Stops accepting and withdraws the ORB's registration; open connections are left to the
     * connection table's owner.
     */
    public synchronized void shutdown() {
        if (inbound != null) {
            inbound.stop();
            inbound = null;
        }
        GIOPChannelHelper.removeOrb(chainName);
    }
}
