/*
 * A small stand-in for the hosting server's location service plugin of the ORB: object keys
 * registered with forward() are answered with their forward IOR; every other key is served
 * where it arrived.
 */
package com.ibm.ws.orbplugin;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleLSDPlugin implements LSDPlugin {

    private final Map<ByteBuffer, IOR> forwards = new ConcurrentHashMap<ByteBuffer, IOR>();

    /** Requests for objectKey are to be forwarded to target. */
    public void forward(byte[] objectKey, IOR target) {
        forwards.put(ByteBuffer.wrap(objectKey.clone()), target);
    }

    public IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort) {
        return objectKey == null ? null : forwards.get(ByteBuffer.wrap(objectKey));
    }
}
