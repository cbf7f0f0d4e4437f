/*
 * A TransportConnection carried by a plain java.net.Socket.
 */
package com.ibm.CORBA.transport;

import java.net.Socket;

public interface SocketConnection extends TransportConnection {

    Socket getSocket();
}
