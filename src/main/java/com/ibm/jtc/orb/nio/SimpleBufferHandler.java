/*
 * A buffer handler that simply holds the buffers it is given, together with the ORB and the
 * connection the data came from, so a decoder can see the partner's version and the ORB's
 * settings.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public class SimpleBufferHandler implements BufferHandler {

    private final ORB orb;
    private final Connection connection;
    private WsByteBuffer[] buffers;

    public SimpleBufferHandler(ORB orb, Connection connection) {
        this.orb = orb;
        this.connection = connection;
    }

    public ORB getORB() {
        return orb;
    }

    public Connection getConnection() {
        return connection;
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        this.buffers = buffers;
    }
}
