/*
 * Pool-side view of one GIOP connection: the bookkeeping a connection table uses to hand
 * connections out, share them between threads and retire them, plus the transport handles
 * (streams, socket, ports) and the reader-thread step. The connection runtime's Connection
 * implements it.
 */
package com.ibm.CORBA.iiop;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;

import com.ibm.CORBA.transport.TransportConnection;

public interface ORBConnection {

    /**
     * Write timeouts are reported by the transport through IIOPOutputStream's
     * SocketWriteTimeOutException; no flag is ever raised on the connection, so this stays false.
     */
    boolean writeTimeoutOccured = false;

    void setFreeList(Collection c);

    Collection getFreeList();

    boolean checkAndGrab();

    boolean isServer();

    int getUsage();

    int incrementUseCount();

    int decrementUseCount();

    long considerForCurrentThread();

    boolean isMoreStaleThan(ORBConnection o);

    int getLocalPort();

    String getLocalHost();

    void setStreams(InputStream in, OutputStream out, TransportConnection transportConnection);

    void abortConnection();

    boolean isBusy();

    void cleanUp() throws Exception;

    void doReaderWorkOnce() throws Exception;

    String getConnectionParameterString();

    Object getRemoveToken();

    void setRemoveToken(Object removeToken);

    Socket getSocket();
}
