/*
 * A GIOP service context (IOP::ServiceContext): an id and its context_data octets. It is written
 * and read in CDR as ulong context_id followed by sequence<octet> context_data, and hands its data
 * to the channel path as buffers. It needs no ORB, so the message classes can build constant
 * contexts in static initializers.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {

    private final int id;

    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data == null ? new byte[0] : data;
    }

    /** Reads one context: ulong id, then the octet sequence of its data. */
    public static ServiceContext read(InputStream in) {
        int id = in.read_ulong();
        return new ServiceContext(id, GIOPHeader.readOctets(in));
    }

    public void write(OutputStream out) {
        out.write_ulong(id);
        GIOPHeader.writeOctets(out, data);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public byte[] getContextData() {
        return data;
    }

    /** The context data wrapped in a buffer, for the channel path's input handlers. */
    public WsByteBuffer[] getContextBuffer() {
        return new WsByteBuffer[] { WsByteBufferPoolManagerImpl.getRef().wrap(data) };
    }

    @Override
    public String toString() {
        return "ServiceContext[id=0x" + Integer.toHexString(id) + ", " + data.length + " octets]";
    }
}
