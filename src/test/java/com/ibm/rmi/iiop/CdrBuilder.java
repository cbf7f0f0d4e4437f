package com.ibm.rmi.iiop;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds CDR octets by hand, in either byte order, aligned from the first octet. */
public class CdrBuilder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final boolean little;

    public CdrBuilder(boolean little) {
        this.little = little;
    }

    public CdrBuilder align(int n) {
        while (out.size() % n != 0)
            out.write(0);
        return this;
    }

    public CdrBuilder octet(int... bs) {
        for (int b : bs)
            out.write(b);
        return this;
    }

    public CdrBuilder ushort(int v) {
        align(2);
        return little ? octet(v, v >> 8) : octet(v >> 8, v);
    }

    public CdrBuilder ulong(int v) {
        align(4);
        return little ? octet(v, v >> 8, v >> 16, v >> 24) : octet(v >> 24, v >> 16, v >> 8, v);
    }

    public CdrBuilder octets(byte[] b) {
        ulong(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    public CdrBuilder string(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        ulong(b.length + 1);
        out.write(b, 0, b.length);
        return octet(0);
    }

    /** A GIOP header for this builder's byte order; the size is patched by bytes(). */
    public CdrBuilder header(int minor, int flags, int type) {
        return octet('G', 'I', 'O', 'P', 1, minor, flags | (little ? 1 : 0), type).ulong(0);
    }

    /** The octets, with a GIOP header's size field set to the body length. */
    public byte[] bytes() {
        byte[] b = out.toByteArray();
        if (b.length >= 12 && b[0] == 'G') {
            int n = b.length - 12;
            for (int i = 0; i < 4; i++)
                b[little ? 8 + i : 11 - i] = (byte) (n >> (8 * i));
        }
        return b;
    }
}
