/*
 * The object key of an IIOP profile: the opaque octets a server uses to find the target object of
 * a request. Keys compare by content, so they can index the objects a server exports, and they are
 * Serializable so messages can carry them through Java serialization.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.util.Arrays;

public class ObjectKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    public ObjectKey(byte[] key) {
        this.key = key == null ? new byte[0] : key.clone();
    }

    /** The key octets; a copy, so the key stays unchanged. */
    public byte[] getBytes() {
        return key.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(key, ((ObjectKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return "ObjectKey[" + Utility.bytesToHexString(key) + "]";
    }
}
