/*
 * Carries GIOP traffic over one TCP virtual connection: the constructor builds a MessageReader and
 * a MessageWriter over the TCP context's read and write interfaces, and all reads and writes go
 * through them. Local and remote address details are cached once at construction. Threads that
 * write directly coordinate through WRITE_LOCK: obtainPermissionToWrite blocks until the virtual
 * connection grants the write, relinquishPermissionToWrite hands it back, and
 * waitForPermissionToClose waits out the current writer before asking to close.
 * consumeServiceContexts parses incoming service contexts into the shared Connection, and
 * isServerMode decides for each message whether server or client rules apply. closeConnection
 * aborts the Connection, closes the link, drops the table entry and always notifies the plugin.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.ServiceContextList;
import com.ibm.rmi.iiop.TcsToCharConverter;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.SSLConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.UNKNOWN;

/**
 * Represnets an IIOP connection. This class is specific to the Java ORB
 * implemntation, and bridges the GIOP channel to the TCP channel.
 */

public class GIOPConnection extends RequestDataStore implements GIOPConnectionContext {
    /**
     * Passed as the class-name argument to every Trc call in this class.
     */
    private static final String CLASS = GIOPConnection.class.getName();
    /**
     * SERVER and CLIENT are used both as the serverSide flag of the internal constructor and as
     * the mode argument of isServerMode, where true asks about the server side.
     */
    private static final boolean SERVER = true;
    private static final boolean CLIENT = false;
    /**
     * The ORB associated with this connection
     */
    private ORB orb;
    /**
     * Indicate if this connection belongs to a server-side or client-side GIOP channel.
     */
    private final boolean isServer;
    /**
     * The virtual connection associated with this connection. This is maintains state for a single
     * connection (for example a socket connection, persistent state etc.)
     */
    private VirtualConnection virtualConnection;
    /**
     * Message Reader
     */
    //
    // The ReadRequest Interfaces are owned exclusively by the Message Reader/Writer.
    // It is for this reason that we do not use locks to protect access to the read/write interfaces.
    //
    private MessageReader messageReader;
    /**
     * Built once in the constructor over the TCP write interface; every writeMessage overload ends
     * up here, either directly or through the delegating overloads.
     */
    private MessageWriter messageWriter;
    /**
     * This function is frequently called so having a cached result will assist performace.
     */
    private String theParameterString;
    /**
     * IIOP Connection information
     */
    private Connection conn;
    /**
     * A connection link associated with this connection. Does NOT maintain state information or
     * results. See the Connection object above.
     */
    private ConnectionLink connLink;
    /**
     * The helper utilitiy used to walk the IIOP header.
     */
    private HeaderWalker walker = null;
    /**
     * Callbacks to higher level functions.
     */
    private GIOPChannelPlugin giopPlugin;
    /**
     * This allows synchronization of writes and ensures that reads do not interfer with threads
     * doing writes.
     */
    private final Object WRITE_LOCK = new String("WRITE_LOCK");
    /**
     * This is protected by WRITE_LOCK
     */
    private boolean writeInProgress = false;
    /**
     * Server Side: Associated channel name.
     */
    private String serverChannelName;
    /**
     * Cached connection parameters
     */
    private InetAddress localAddress;
    /**
     * These host strings and ports, like the addresses around them, are assigned only in the
     * constructor, so the getters and toString read them without taking any lock.
     */
    private String localHost;
    private String localHostName;
    private int localPort;
    private InetAddress remoteAddress;
    private String remoteHost;
    private String remoteHostName;
    private int remotePort;
    private SSLConnectionContext sslContext;
    /**
     * The list of requests received that have service contexts expected post-initial-request.
     * Typically this set is cleared once the first reply is received that tells the client what to
     * send us.
     */
    private Set nonBootstrapReq = new HashSet();
    /**
     * This variable caches if communication trace is enabled.
     * In order to prevent lock contention, we will only query
     * the transport for this information once.
     */
    private final boolean commTraceEnabled;
    /**
     * Stays false for server connections; only the client constructor sets it, from the ORB, once
     * the internal constructor has returned. isServerMode reads it to decide whether reply
     * fragments are tracked.
     */
    private boolean enableClientCallback = false;
    /**
     * Holds request id tokens of replies that announced further fragments while client callbacks
     * were enabled. It is guarded by synchronizing on the set itself, and a token leaves it when
     * the last fragment of that reply is seen.
     */
    private Set clientAsServerRep = new HashSet();

    /**
     * Helper class
     */
    private ReplyStatusWalker repStatWalker = null;

    /**
     * Constructor called by the client-side <code>GIOPClientLink</code> class.
     * 
     * @param virtConn The virtual connection reference associated with this connection.
     * @param link The IIOP link associated with this connection.
     * @param conn The connection object.
     * @param transportConn The TCP Channel connection reference.
     * @param config The ORB channel configuration.
     * @param plugin The callbacks to higher level routines required by this connection.
     * @param tcpCtx The TCP channel connection context reference that provides GIOP with leaf node
     *            connectivity.
     */
    public GIOPConnection(VirtualConnection virtConn, ConnectionLink link, Connection conn,
                          TransportConnection transportConn, GIOPChannelConfig config,
                          GIOPChannelPlugin plugin, TCPConnectionContext tcpCtx) {

        // Use the internal constructor with server behavior turned off.
        this(virtConn, link, conn, transportConn, config, plugin, tcpCtx, null, CLIENT);
        // Relies on orb having been assigned from config by the chained internal constructor.
        enableClientCallback = orb.getClientCallback();
    }

    /**
     * Constructor called by the server-side <code>GIOPServerLink</code> class.
     * 
     * @param virtConn The virtual connection reference associated with this connection.
     * @param link The IIOP link associated with this connection.
     * @param conn The connection object.
     * @param transportConn The TCP Channel connection reference.
     * @param config The ORB channel configuration.
     * @param plugin The callbacks to higher level routines required by this connection.
     * @param tcpCtx The TCP channel connection context reference that provides GIOP with leaf node
     *            connectivity.
     * @param channelName The channel name handed to the message reader.
     */
    public GIOPConnection(VirtualConnection virtConn, ConnectionLink link, Connection conn,
                          TransportConnection transportConn, GIOPChannelConfig config,
                          GIOPChannelPlugin plugin, TCPConnectionContext tcpCtx, String channelName) {
        // The server path hands channelName to the MessageReader and passes SERVER. The channel
        // name stored afterwards is read from the link, not taken from this parameter.
        this(virtConn,
             link,
             conn,
             transportConn,
             config,
             plugin,
             tcpCtx,
             channelName,
             SERVER);
        // ASSERT: link is actually a GIOPServerLink
        this.serverChannelName = ((GIOPServerLink) link).getChannel().getChannelName();
    }

    /**
     * Internal constructor.
     * 
     * @param virtConn The virtual connection reference associated with this connection.
     * @param link The IIOP link associated with this connection.
     * @param conn The connection object.
     * @param transportConn The TCP Channel connection reference.
     * @param config The ORB channel configuration.
     * @param plugin The callbacks to higher level routines required by this connection.
     * @param tcpCtx The TCP channel connection context reference that provides GIOP with leaf node
     *            connectivity.
     * @param channelName The channel name handed to the message reader.
     * @param serverSide Whether this connection will be created for a server (SERVER), or a client
     *            (CLIENT).
     */

    public GIOPConnection(VirtualConnection virtConn, ConnectionLink link, Connection conn,
                          TransportConnection transportConn, GIOPChannelConfig config,
                          GIOPChannelPlugin plugin, TCPConnectionContext tcpCtx,
                          String channelName, boolean serverSide) {

        // The reader and writer built below both receive this connection and the plugin, so the
        // link, Connection and plugin fields are assigned first.
        this.virtualConnection = virtConn;
        this.connLink = link;
        this.conn = conn;
        this.giopPlugin = plugin;
        // The reader also gets channelName and the side flag; on the client path channelName is
        // null.
        this.messageReader = new MessageReader(virtConn,
                        transportConn,
                        tcpCtx.getReadInterface(),
                        this,
                        config,
                        plugin,
                        channelName,
                        serverSide);
        this.messageWriter = new MessageWriter(virtConn,
                        transportConn,
                        tcpCtx.getWriteInterface(),
                        this,
                        config,
                        plugin);

        // Final and set only here; isServerMode falls back on it for any message that is not a
        // request, a reply or a tracked callback fragment.
        this.isServer = serverSide;
        this.orb = config.getOrb();
        // The cast requires the ORB's transport to be a TransportService; a different transport
        // type fails construction with a ClassCastException.
        commTraceEnabled = ((TransportService) orb.getTransport()).isCommTraceEnabled();
        this.localAddress = tcpCtx.getLocalAddress();
        this.localHost = localAddress.getHostAddress();
        // InetAddress.getHostName can perform a reverse name lookup, so it is done once here
        // rather than on every getter or toString call.
        this.localHostName = localAddress.getHostName();
        this.localPort = tcpCtx.getLocalPort();
        this.remoteAddress = tcpCtx.getRemoteAddress();
        this.remoteHost = remoteAddress.getHostAddress();
        this.remoteHostName = remoteAddress.getHostName();
        this.remotePort = tcpCtx.getRemotePort();
        this.sslContext = tcpCtx.getSSLContext();
    }

    /**
     * The body is empty, so calling this has no effect.
     */
    @Deprecated
    protected void updateActivityIndicator() {
    // intentionally empty
    }

    /**
     * Returns the connection link associated with this connection.
     */
    protected ConnectionLink getConnectionLink() {
        return connLink;
    }

    /**
     * Read is not supported on the GIOPConnection
     */
    public VirtualConnection read(long numBytes, TCPReadCompletedCallback completed, boolean forceQueue, int timeout) {
        // Reading is driven only through the MessageReader returned by getReadInterface; this
        // entry point always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Async read should not be called directly");
    }

    public TCPReadRequestContext getReadInterface() {
        // Returns the same MessageReader instance for the whole life of the connection.
        return messageReader;
    }

    public TCPWriteRequestContext getWriteInterface() {
        return messageWriter;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public SSLConnectionContext getSSLContext() {
        return sslContext;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public String getLocalHost() {
        return localHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteHostName() {
        return remoteHostName;
    }

    /**
     * Synchronously write the message through the message writer.
     * 
     * @exception IOException Thrown if an error occurs.
     */
    public void writeMessage(CallLink link, GIOPMessageContext message, int timeout) throws CancelRequestException,
                                                                                      CloseConnectionMessageException,
                                                                                      IOException {
        // The CallLink may be null, as it is when the two-argument overload delegates here.
        messageWriter.writeMessage(link, message, timeout);
    }

    /**
     * Asynchronously write the message through the message writer.
     * 
     * @param context The General Inter-ORB Protocol message context used to send this message.
     * @param callback The call-back handler containing routines to call when the write is complete.
     * @param forceQueue <code>true</code> if the request should always be queued, or
     *            <code>false</code> otherwise.
     * 
     * @throws IOException Thrown if an error connecting to the remote end-point occurs.
     */
    public VirtualConnection writeMessage(CallLink link, GIOPMessageContext context,
                                          GIOPWriteCompletedCallback callback,
                                          boolean forceQueue, int timeout) throws CancelRequestException,
                                                                         CloseConnectionMessageException,
                                                                         IOException {

        // The result is whatever the MessageWriter returns for the queued or completed write.
        return messageWriter.writeMessage(link,
                               context,
                               callback,
                               forceQueue,
                               timeout);
    }

    /**
     * Gets the IIOP Connection Information associated with this IIOP connection.
     */
    public GIOPConnectionInfo getGIOPConnectionInfo() {
        // The Connection object serves as the GIOPConnectionInfo, so callers see the same state
        // that isClosed and the code set methods use.
        return conn;
    }

    /**
     * Steps run in a fixed order: abort the Connection, close the link for the virtual connection,
     * remove the table entry, then notify the plugin. The plugin notification sits in a finally
     * block, so it runs on every path.
     */
    public void closeConnection(Exception reason) {
        conn.abortConnection();
        /*
         * Release all mappings.
         */
        connLink.close(virtualConnection, reason);

        /*
         * Remove the connection from the connection tables maintained by the ORB.
         */
        try {
            // If reaching the transport fails, for example on a failed cast, the outer catch
            // traces the close reason and returns. The finally block still calls
            // routeCloseConnection.
            TransportService transport = (TransportService) orb.getTransport();
            try {
                // A failure to remove the entry is only recorded through Trc.ffdc; the close goes
                // on and the plugin is still notified.
                transport.getConnectionTable().removeConnection(conn);

            } catch (Exception ignore) {
                Trc.ffdc(ignore, CLASS, "closeConnection:464");
            }
        } catch (Exception fatal) {
            Trc.info(reason.getMessage(), CLASS, "closeConnection:469");
            return;
        } finally {

            /*
             * Notify the higher level code of the termination. This is done in the finally block
             * so that it also happens when the connection table cannot be reached.
             */
            giopPlugin.routeCloseConnection(this, reason);
        }
    }

    /**
     * Blocking method - will wait for the right to write to the connection associated with this
     * giop connection or throw an IOException if the connection is closed.
     */
    public void obtainPermissionToWrite() throws IOException {
        // The loop ends only once permission is granted, or it exits by throwing IOException when
        // the connection is found closed.
        boolean gotPermission = false;

        // Always try at least once; interruptions while waiting are ignored.
        do {
            synchronized (WRITE_LOCK) {
                // The grant and the writeInProgress flag are set together under WRITE_LOCK.
                // waitForPermissionToClose relies on this to see every writer that actually got
                // permission.
                gotPermission = virtualConnection.requestPermissionToWrite();
                if (gotPermission) {
                    writeInProgress = true;
                }
            }

            if (!gotPermission) {
                // The closed check runs outside the lock, after a refusal. A writer that is
                // refused on an open connection sleeps and retries.
                if (isClosed()) {
                    Trc.info("Connection closed", CLASS, "obtainPermissionToWrite:496");
                    throw new IOException("Connection is closed");
                } else {
                    // Do a wait and try again later.
                    synchronized (WRITE_LOCK) {
                        try {
                            Trc.info("Waiting ...", CLASS, "obtainPermissionToWrite:501");
                            // The wait is bounded at 100 so the loop rechecks even if no notify
                            // arrives. A notify from relinquishPermissionToWrite or
                            // waitForPermissionToClose wakes it early. Catching
                            // InterruptedException clears the thread's interrupt status, and the
                            // loop carries on.
                            WRITE_LOCK.wait(100);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        } while (!gotPermission);
    }

    /**
     * After one is done writing use this to indicate that other waiting threads may now send their
     * messages
     */
    public void relinquishPermissionToWrite() {
        // Clearing writeInProgress and marking the virtual connection's write done happen under
        // the same lock that guards the grant. notifyAll wakes every waiter, so a closer waiting
        // without a timeout in waitForPermissionToClose is never passed over for a timed writer.
        synchronized (WRITE_LOCK) {
            writeInProgress = false;
            virtualConnection.setWriteStateToDone();
            Trc.info("Relinquishing permission", CLASS, "relinquishPermissionToWrite:524");
            WRITE_LOCK.notifyAll();
        }
    }

    /**
     * This will notify all threads waiting on write-locks AND wait for any thread that has
     * requested permission to write to finish.
     */
    public void waitForPermissionToClose(Exception reason) {
        Trc.info(this, CLASS, "waitForPermissionToClose:543");

        // This should never happen...
        if (!isClosed()) {
            // Only recorded as a first-failure event; the method goes on to wake writers and wait
            // regardless.
            Trc.ffdc("Connection is not marked as being closed!", CLASS, "waitForPermissionToClose:552");
        }

        synchronized (WRITE_LOCK) {
            Trc.info("Notifying all threads waiting to write", CLASS, "waitForPermissionToClose:560");
            // Waking every waiter makes threads blocked in obtainPermissionToWrite recheck
            // isClosed and throw, instead of sleeping out their 100 wait.
            WRITE_LOCK.notifyAll();
            // Waits with no timeout until relinquishPermissionToWrite clears the flag. wait
            // releases WRITE_LOCK, which lets the writer enter relinquishPermissionToWrite.
            while (writeInProgress) {
                try {
                    Trc.info("Waiting for write in progress", CLASS, "waitForPermissionToClose:566");
                    WRITE_LOCK.wait();
                } catch (InterruptedException ignore) {
                }
            }

            Trc.info("Requestiong close permission", CLASS, "waitForPermissionToClose:573");

            // The outcome is only traced; the method returns the same way whether permission was
            // granted or denied.
            boolean gotPermission = virtualConnection.requestPermissionToClose(5000);
            Trc.info("Close permission ", ((gotPermission) ? "granted" : "denied"), CLASS, "waitForPermissionToClose:579");
        }
    }

    public String toString() {
        // Built lazily and cached, which is safe because the fields it uses are fixed after
        // construction. The simple name is the text after the last dot, so for a plain instance
        // the string begins "GIOPConnection[remote host=" followed by the remote address, the
        // remote port, and then the local host and port.
        if (theParameterString == null) {
            String className = this.getClass().getName();
            String shortName = className.substring(className.lastIndexOf(".") + 1);

            theParameterString = shortName + "[remote host=" + remoteHost + " port=" + remotePort
                                 + ", local host=" + localHost + " port=" + localPort + "]";
        }
        return theParameterString;
    }

    /**
     * Prepare an exception response for writing to the connection.
     * 
     * @param reason The exception to be sent.
     * @param message The message that caused the exception to be generated.
     * @return The exception response, ready for writing.
     */
    private IIOPOutputStream prepareExceptionResponse(Exception reason,
                                                      GIOPMessageContext message) throws IOException {

        // The handlers are built around the failed message so that the reply is framed for that
        // same request on this Connection.
        MessageHandler mh = new MessageHandler(orb, conn, message);
        ServerRequestHandler handler = new ServerRequestHandler(mh);
        // The reason itself is only traced. The peer always receives this fixed UNKNOWN system
        // exception, marked COMPLETED_NO, with the minor code shown.
        UNKNOWN systemException = new UNKNOWN("proxy exception", 0x4942FB04,
                        CompletionStatus.COMPLETED_NO);

        IIOPOutputStream response = (IIOPOutputStream) handler.createSystemExceptionResponse(systemException);

        Trc.info("prepare ", reason, " for msg ", message.getMessage(), " in ", response, CLASS, "prepareExceptionResponse:624");

        return response;
    }

    public VirtualConnection sendExceptionResponse(Exception reason, GIOPMessageContext message,
                                                  GIOPWriteCompletedCallback err, boolean forceQueue,
                                                  int timeout) throws CancelRequestException,
                                                                              IOException,
                                                                              UnsupportedOperationException {

        // isServerMode with CLIENT returns false for a request (type 0), so a request always
        // throws here. A reply (type 1) yields true and passes. Other message types follow the
        // fragment tracking or the isServer flag.
        if (!(isServerMode(message, CLIENT))) {
            throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
        }

        // Even in server mode, the call is refused for a message that does not expect a response.
        if (!(message.isResponseExpected())) {
            throw new UnsupportedOperationException("Message is not expecting a response");
        }

        IIOPOutputStream response = prepareExceptionResponse(reason, message);

        ((GIOPMessageContextBase) message).setExceptionResponse(response);
        try {

            // Any exception from the asynchronous write, including CancelRequestException,
            // surfaces as an IOException that carries only its toString text.
            return response.writeAsyncExceptionResponse(this, err, forceQueue, timeout);
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public void sendExceptionResponse(Exception reason, GIOPMessageContext message, int timeout) throws CancelRequestException,
                                                                                                            IOException,
                                                                                                            UnsupportedOperationException {

        if (!(isServerMode(message, SERVER))) {
            throw new UnsupportedOperationException("sendExceptionResponse is not allowed for Client");
        }

        if (!(message.isResponseExpected())) {
            throw new UnsupportedOperationException("Message is not expecting a response");
        }
        IIOPOutputStream response = prepareExceptionResponse(reason, message);
        try {
            // The synchronous path writes the prepared response through this connection with a
            // null first argument, then releases the response buffer.
            response.writeTo(null, this);
            response.releaseBuffer();
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public VirtualConnection getVirtualConnection() {
        return virtualConnection;
    }

    public WsByteBuffer[] getNextFragment(int timeout) throws CancelRequestException,
                                                  CloseConnectionMessageException, IOException {
        // Fragment retrieval is handed to the plugin. Passing this connection lets the plugin find
        // the per-connection state.
        return giopPlugin.getNextFragment(this, timeout);
    }

    public void finishRequest(int requestId) {
        // Also delegated to the plugin, together with the request id.
        giopPlugin.finishRequest(this, requestId);
    }

    HeaderWalker getHeaderWalker() {

        // Created on first use and then reused for the life of the connection, bound to the same
        // Connection.
        if (walker == null) {
            walker = new HeaderWalker(conn);
        }
        return walker;
    }

    protected ReplyStatusWalker getReplyStatusWalker() {
        if (repStatWalker == null) {
            // Lazily created in the same way as the header walker, one per connection.
            repStatWalker = new ReplyStatusWalker(conn);
        }
        return repStatWalker;
    }

    /*
     * this is to prevent leaking serialized object in case java serialization is used for
     * whatsoever reason
     */
    private static final long serialVersionUID = 0L;

    /**
     * Serializing a connection always fails here with NotSerializableException naming the runtime
     * class.
     */
    public Object writeReplace() throws ObjectStreamException {
        throw new NotSerializableException(this.getClass().getName());
    }

    protected boolean isServer() {
        return isServer;
    }

    /**
     * Write the message over the wire
     */
    public void writeMessage(GIOPMessageContext message, int timeout) throws CancelRequestException,
                                                                         CloseConnectionMessageException,
                                                                         IOException {
        // Delegates to the three-argument overload with a null CallLink, passing the int value
        // through as its last argument.
        writeMessage(null, message, timeout);
    }

    /**
     * Write the message over the wire
     */
    public VirtualConnection writeMessage(GIOPMessageContext message, GIOPWriteCompletedCallback callback,
                                          boolean forceQueue, int timeout) throws CancelRequestException,
                                                                          CloseConnectionMessageException,
                                                                          IOException {
        // Delegates to the full asynchronous overload with a null CallLink; the result is that
        // overload's return value.
        return writeMessage(null, message, callback, forceQueue, timeout);
    }

    /*
     * *********************************************************************
     * The purpose of this code is to cache the service contexts that may be handled or should
     * modify the GIOP expectations in the future.
     */
    /**
     * Extract the information as needed for the current service context and prepare any actions
     */
    public synchronized void consumeServiceContexts(GIOPMessageContext msg) {
        // Fresh buffer and encoder handlers are built on each call. Because the method is
        // synchronized, two messages never parse contexts for this connection at the same time.
        SimpleBufferHandler handler = new SimpleBufferHandler(orb, conn);
        GIOPEncoderInputHandler encoderHandler = GIOPEncoderInputHandler.getHandler(handler);

        ServiceContextList servCtxList = (ServiceContextList) msg.getServiceContexts();

        // Called with SERVER, so a request takes server-side parsing and a reply takes client-side
        // parsing. Any other type follows the fragment tracking or the isServer flag.
        if (isServerMode(msg, SERVER)) {

            consumeForServer(encoderHandler, handler, servCtxList);

        } else {

            consumeForClient(encoderHandler, handler, servCtxList);
        }
    }

    private void consumeCodeSets(GIOPEncoderInputHandler encoderHandler,
                                 SimpleBufferHandler handler,
                                 ServiceContext serviceContext) {

        // Parse out what is encoded
        handler.setBuffers(((com.ibm.rmi.ServiceContext) serviceContext).getContextBuffer());
        // Wind this GIOP encoder to use the new buffer, then read the
        // contents.
        //
        encoderHandler.setDataHandler(handler);
        // Each encapsulated context starts with its own byte-order flag, so it is consumed before
        // any field is read.
        encoderHandler.consumeEndian();

        CodeSetComponentInfo.CodeSetContext codeSetCtx = new CodeSetComponentInfo.CodeSetContext();
        codeSetCtx.read(encoderHandler);
        // The encoder is detached once the context has been read, so the next consume method can
        // attach its own buffer.
        encoderHandler.unsetDataHandler();

        int cs = codeSetCtx.getCharCodeSet();
        int wcs = codeSetCtx.getWCharCodeSet();

        Trc.info("CODE_SETS ", "char_data=0x", Trc.hex(cs), " wchar_data=0x", Trc.hex(wcs), CLASS, "consumeCodeSets:832");

        // When validation fails, the code set is tolerated only if it is the LATIN-1 value and the
        // connection has no char code set yet, in which case nothing is stored. For example, cs
        // 0x00010001 with a current char code set of 0 is only traced. Any other failure throws
        // DATA_CONVERSION, whose message carries the context bytes in hex.
        if (!((CodeSetComponentInfo) conn.getCodeSetComponentInfo()).validate(codeSetCtx)) {
            //
            // An invalid LATIN-1 char code set is tolerated as long as
            // no char code set has been negotiated on this connection yet.
            //
            if ((cs != TcsToCharConverter.ISO_8859_1) ||
                (conn == null) ||
                (conn.getCharCodeSet() != 0)) { // CODESET_DEFAULT

                throw new DATA_CONVERSION("CodeSetComponent 0x"
                                          + Utility.bytesToHexString(WsByteBufferUtils.asByteArray(handler.getBuffers())) +
                                          " appears to be invalid.", 0x4942F388, CompletionStatus.COMPLETED_NO);
            }
            Trc.info("Ignoring unexpected Latin-1 codeset", CLASS, "consumeCodeSets:845");
        } else {
            // Validate the results
            // If we have a different set, it's an error.
            int local_cs = conn.getCharCodeSet();
            int local_wcs = conn.getWCharCodeSet();

            // && binds tighter than ||, so the check reads: char set already fixed and different,
            // or wchar set already fixed and different. A stored value of 0 counts as unset. For
            // example, local_cs 0 with cs X is accepted and stored, while local_cs X with an
            // incoming Y is rejected with MARSHAL.
            if ((local_cs != 0) && (local_cs != cs) || ((local_wcs != 0) && (local_wcs != wcs))) {

                throw new MARSHAL("Codeset has already been set.", 0x4942F8E3,
                                CompletionStatus.COMPLETED_NO);
            }
            // Set the new code sets
            conn.setCodeSets(cs, wcs);
        }
    }

    /**
     * Save a copy of the context buffers as the code base reference bytes.
     */
    private void consumeSendingContextRuntime(ServiceContext serviceContext) {
        // Save a copy of the bytes since we'll use this later
        WsByteBuffer wsBufferArray[] = ByteBufferUtils.clone(((com.ibm.rmi.ServiceContext) serviceContext).getContextBuffer(), false);
        conn.setCodeBaseRefBytes(wsBufferArray, true);
    }

    /**
     * IBM ORB Runtime Version
     */
    private void consumeIBMORBVersion(GIOPEncoderInputHandler encoderHandler,
                                      SimpleBufferHandler handler,
                                      ServiceContext serviceContext) {

        // Parse out what is encoded
        handler.setBuffers(((com.ibm.rmi.ServiceContext) serviceContext).getContextBuffer());
        // Wind this GIOP encoder to use the new buffer, then read the
        // contents.
        //
        encoderHandler.setDataHandler(handler);
        encoderHandler.consumeEndian();

        // get the partner's extended flags and the packed major/minor version.
        short partnerExtended = encoderHandler.read_ushort();
        // The layout is read in this order: a ushort of extended flags, then a ulong that packs
        // the major and minor version.
        int packedByte4 = encoderHandler.read_ulong();
        encoderHandler.unsetDataHandler();

        // extract the major and minor version from the packed bytes
        short orbMajorVersion = PartnerVersionUtil.unpackMajor(packedByte4);
        short orbMinorVersion = PartnerVersionUtil.unpackMinor(packedByte4);
        Trc.info(Trc.str(orbMajorVersion),
                 " (0x",
                 Trc.hex(orbMajorVersion),
                 "):",
                 Trc.str(orbMinorVersion),
                 ":",
                 Trc.str(partnerExtended),
                 CLASS, "consumeIBMORBVersion:906");
        // might be the very first connection setup
        if (packedByte4 == 0) {
            // A packed value of zero is treated as the oldest partner: the major version comes
            // from getORB11, the minor is 0, and the ushort read above is kept.
            conn.setPartnerVersion(PartnerVersionUtil.getORB11(),
                                   (short) 0x00,
                                   partnerExtended);
        } else
            conn.setPartnerVersion(orbMajorVersion, orbMinorVersion, partnerExtended);
    }

    /**
     * Use the buffer handler to consume the maximum stream format version sent by the peer. Each
     * ServiceContext uses endian of it's own so the encapsulation endian is consumed first.
     */
    private void consumeCustomMaxStreamFormat(GIOPEncoderInputHandler encoderHandler,
                                              SimpleBufferHandler handler,
                                              ServiceContext serviceContext) {
        // Access the correct buffers for this data
        handler.setBuffers(((com.ibm.rmi.ServiceContext) serviceContext).getContextBuffer());
        // Wind this GIOP encoder to use the new buffer, then read the
        // contents.
        //
        encoderHandler.setDataHandler(handler);
        encoderHandler.consumeEndian();

        // The peer's maximum stream format is a single octet, stored directly on the Connection.
        conn.setStreamFormatVersion(encoderHandler.read_octet());
        Trc.info("RMICustomMaxStreamFormat=", Trc.str(conn.getStreamFormatVersion()), CLASS, "consumeCustomMaxStreamFormat:933");
        encoderHandler.unsetDataHandler();
    }

    /**
     * Do consume for the server.
     */
    public final void consumeForServer(GIOPEncoderInputHandler handler,
                                       SimpleBufferHandler buffHandler,
                                       ServiceContextList servCtxList) {
        Trc.begin(CLASS, "consumeForServer:949");

        // Contexts are handled in list order and unknown ids are skipped. A repeated code set
        // context is checked against the value already stored.
        ServiceContext[] serviceContexts = servCtxList.get();

        for (int i = 0; i < serviceContexts.length; i++) {
            switch (serviceContexts[i].getId()) {
                // The server side handles code sets and the custom stream format. The client loop
                // below handles only the sending context runtime and the ORB version.
                case org.omg.IOP.CodeSets.value:
                    consumeCodeSets(handler, buffHandler, serviceContexts[i]);
                    break;

                case org.omg.IOP.SendingContextRunTime.value:
                    consumeSendingContextRuntime(serviceContexts[i]);
                    break;

                case org.omg.IOP.RMICustomMaxStreamFormat.value:
                    consumeCustomMaxStreamFormat(handler, buffHandler, serviceContexts[i]);
                    break;

                case ORB.PARTNER_VERSION_CONTEXT:
                    consumeIBMORBVersion(handler, buffHandler, serviceContexts[i]);
                    break;

                default:
                    break;

            } // end switch
        } // end for
        Trc.complete(CLASS, "consumeForServer:975");
    }

    /**
     * Do consume for the client.
     */
    public final void consumeForClient(GIOPEncoderInputHandler handler,
                                       SimpleBufferHandler buffHandler,
                                       ServiceContextList servCtxList) {
        Trc.begin(CLASS, "consumeForClient:990");

        // Code set and stream format contexts in a reply are ignored on the client side.
        ServiceContext[] serviceContexts = servCtxList.get();

        for (int i = 0; i < serviceContexts.length; i++) {
            switch (serviceContexts[i].getId()) {
                case org.omg.IOP.SendingContextRunTime.value:
                    consumeSendingContextRuntime(serviceContexts[i]);
                    break;

                case ORB.PARTNER_VERSION_CONTEXT:
                    consumeIBMORBVersion(handler, buffHandler, serviceContexts[i]);
                    break;

                default:
                    break;

            } // end switch
        } // end for
        Trc.complete(CLASS, "consumeForClient:1009");
    }

    /**
     * Get the context bytes.
     */
    public WsByteBuffer[] getCodeBaseRefBytes() {
        // Returns the bytes stored by consumeSendingContextRuntime; these stay unset until a
        // context with id 6 has been consumed.
        return conn.getCodeBaseRefBytes();
    }

    protected ServiceContext[] getReplyServiceContexts() {
        return conn.getServiceContextReplyList();
    }

    protected ServiceContext[] getRequestServiceContexts(IOR ior, byte major, byte minor) {
        return conn.getServiceContexts(ior, major, minor);
    }

    protected boolean isPostInitialRequestContexts() {
        return conn.isPostInitialRequestContexts();
    }

    protected boolean isPostInitialReplyContexts() {
        return conn.isPostInitialReplyContexts();
    }

    /**
     * Set this as the last bootstrap request.
     */
    protected void setPostInitialRequestContexts(GIOPMessageContext info) {
        // Remove the current bootstrap request.
        if (removeNonBootstrapRequest(info.getRequestIdToken())) {

            // Determine if this response indicates we get post-initial service contexts:
            // not for a location forward (3), needs addressing mode (5), or a system
            // exception (2) that did not complete.
            ReplyMessage reply = (ReplyMessage) info.getMessage();
            int replyStatus = reply.getReplyStatus();
            // Only a request whose token was still tracked can reach here. Worked cases: status 0
            // marks the Connection; status 3 or 5 does not; status 2 marks it only when the system
            // exception reports COMPLETED_YES, so a COMPLETED_NO exception leaves tracking in
            // place.
            if ((replyStatus != ReplyMessage.LOCATION_FORWARD) &&
                (replyStatus != ReplyMessage.NEEDS_ADDRESSING_MODE) &&
                (replyStatus != ReplyMessage.SYSTEM_EXCEPTION ||
                 (reply.getSystemException().completed == CompletionStatus.COMPLETED_YES))) {
                // We're good so mark that and clean up
                conn.setPostInitialRequestContexts();
                // The clear runs under the set's lock. storeNonBootstrapRequest checks
                // isPostInitialRequestContexts under the same lock before adding.
                synchronized (nonBootstrapReq) {
                    nonBootstrapReq.clear(); // Once set no need to track ids
                }
            }
        }
    }

    /**
     * Push a request ID token. Always required bootstrap data in this instance since we have not
     * reached setPostInitialServiceContexts
     */
    protected void storeNonBootstrapRequest(Object requestIdToken) {
        // The check and the add happen under one lock so they cannot interleave with the clear in
        // setPostInitialRequestContexts.
        synchronized (nonBootstrapReq) {
            // Don't add to the queue if we've already cleared.
            if (!isPostInitialRequestContexts()) {
                nonBootstrapReq.add(requestIdToken);
            }
        }
    }

    /**
     * @return true if the requestIdToken is in the Set.
     */
    protected boolean removeNonBootstrapRequest(Object requestIdToken) {
        boolean result;
        synchronized (nonBootstrapReq) {
            // HashSet.remove returns true only when the token was present, so a duplicate reply
            // for the same token is acted on once.
            result = nonBootstrapReq.remove(requestIdToken);
        }
        return result;
    }

    protected void setPostInitialReplyContexts() {
        conn.setPostInitialReplyContexts();
    }

    public boolean isBusy() {
        // The busy state is decided entirely by the plugin for this connection.
        return giopPlugin.isBusy(this);
    }

    public boolean isClosed() {
        // Reflects the Connection's state. obtainPermissionToWrite and waitForPermissionToClose
        // both depend on it.
        return conn.isClosed();
    }

    protected String getServerChannelName() {
        return serverChannelName;
    }

    /**
     * This breaks the TransportConnection abstraction, but gives access to the underlying
     * IIOP connection.
     */
    public Connection getConnection() {
        return conn;
    }

    public boolean isCommTraceEnabled() {
        return commTraceEnabled;
    }

    /**
     * This method determines whether this connection is acting as a server for the specific
     * message.
     * 
     * Requests return the given mode, replies return the opposite one. When client callbacks are
     * enabled and the client side is asked, the request ids of replies that are followed by
     * further fragments are remembered in the clientAsServerRep set, so that the following
     * fragments of such a message are treated as server mode as well. Any other message uses the
     * "isServer" bit based on which kind of GIOPConnection was created.
     */
    protected boolean isServerMode(GIOPMessageContext msg, boolean serverSide) {

        // request
        if (msg.getType() == 0) {
            // A request (type 0) simply takes the side being asked about.
            return serverSide;
        }

        // reply
        if (msg.getType() == 1) {
            // Only a client-side question on a callback-enabled connection records the token. The
            // answer for a reply is still the opposite of the asked side.
            if (enableClientCallback && !serverSide) { // if enabled, and this is
                                                       // the CLIENT side of the
                                                       // gioprequest
                if (msg.isFragmentToFollow()) {
                    // will still be active when we get other fragments
                    synchronized (clientAsServerRep) {
                        // Recorded only when more fragments follow, so a single-part reply leaves
                        // nothing in the set.
                        clientAsServerRep.add(msg.getRequestIdToken());
                    }
                }
            }
            return !serverSide;
        }

        // fragment of a message handled in server mode
        if (enableClientCallback && !serverSide &&
            msg.getType() == 7) {
            // A fragment (type 7) asked about on the client side counts as server mode only if it
            // continues a tracked reply. An untracked fragment returns false here rather than
            // falling through to isServer.
            boolean isContinuation = false;
            synchronized (clientAsServerRep) {
                if (msg.isFragmentToFollow()) {
                    // check if this is the continuation
                    // of one of OUR server target messages
                    if (clientAsServerRep.contains(msg.getRequestIdToken())) {
                        // A middle fragment leaves the token in place so that later fragments
                        // still match.
                        isContinuation = true;
                    }
                } else {
                    // last fragment: stop tracking the request id
                    if (clientAsServerRep.remove(msg.getRequestIdToken())) {
                        // The last fragment removes the token; a second final fragment with the
                        // same token would then return false.
                        isContinuation = true;
                    }
                }
            }

            return isContinuation;
        }

        // Every other case, including fragments asked about on the server side or with callbacks
        // off, uses the side fixed at construction.
        return isServer;
    }

    public String getProtocol() {
        // Always the literal protocol name "IIOP", whatever the TCP or SSL context.
        return "IIOP";
    }

}
