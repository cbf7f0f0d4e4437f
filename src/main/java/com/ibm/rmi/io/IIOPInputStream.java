/*
 * The RMI-IIOP object input stream of an ORB input stream: what the readObject method of a
 * custom-marshaled Serializable class reads its custom data through. Java-to-IDL maps each read
 * to a CDR read: readInt to a long, readLong to a longlong, readChar to a wchar, readUTF to a
 * wstring, readObject to an abstract interface (an object reference or a value), and so on. The
 * class fields themselves (defaultReadObject, readFields) are read by the ValueHandler that
 * reads the value, not by this stream.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.NotActiveException;

public class IIOPInputStream extends java.io.ObjectInputStream {

    private final org.omg.CORBA_2_3.portable.InputStream in;

    public IIOPInputStream(org.omg.CORBA_2_3.portable.InputStream in) throws IOException {
        super();
        this.in = in;
    }

    protected Object readObjectOverride() throws IOException, ClassNotFoundException {
        return in.read_abstract_interface();
    }

    public void defaultReadObject() throws IOException {
        throw new NotActiveException("RMI-IIOP custom data: class fields are read by the ValueHandler");
    }

    public GetField readFields() throws IOException {
        throw new NotActiveException("RMI-IIOP custom data: class fields are read by the ValueHandler");
    }

    public int read() throws IOException {
        return in.read_octet() & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        in.read_octet_array(b, off, len);
        return len;
    }

    public void readFully(byte[] b) throws IOException {
        in.read_octet_array(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        in.read_octet_array(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        readFully(new byte[n]);
        return n;
    }

    public boolean readBoolean() throws IOException {
        return in.read_boolean();
    }

    public byte readByte() throws IOException {
        return in.read_octet();
    }

    public int readUnsignedByte() throws IOException {
        return in.read_octet() & 0xff;
    }

    public char readChar() throws IOException {
        return in.read_wchar();
    }

    public short readShort() throws IOException {
        return in.read_short();
    }

    public int readUnsignedShort() throws IOException {
        return in.read_ushort() & 0xffff;
    }

    public int readInt() throws IOException {
        return in.read_long();
    }

    public long readLong() throws IOException {
        return in.read_longlong();
    }

    public float readFloat() throws IOException {
        return in.read_float();
    }

    public double readDouble() throws IOException {
        return in.read_double();
    }

    public String readUTF() throws IOException {
        return in.read_wstring();
    }

    /** Octets up to a line feed, as Latin-1 text. */
    @Deprecated
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = read(); c != '\n'; c = read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
