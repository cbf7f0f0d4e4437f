/*
 * The ORB's output stream: one CDR writer behind a facade, so callers see one output stream type
 * and the writer does the encoding. The facade is what user code and helpers get (value _write
 * methods, Any values, IOR writes); the writer hands them this stream, never itself. A stream
 * starts big-endian, at a GIOP version (1.2 unless given), with ISO 8859-1 chars and UTF-16 wide
 * chars until the connection's negotiated code sets are set. Message writes the GIOP header
 * through it with placeholders for the fields known only later (flags, type, size), and the
 * connection's message streams (IIOPOutputStream) extend it.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.Any;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ValueOutputStream;

public class EncoderOutputStream extends com.ibm.CORBA.iiop.CDROutputStream implements
        DataOutputStream, ValueOutputStream {

    private static final String CLASS = EncoderOutputStream.class.getName();

    private static final long serialVersionUID = 0L;

    /** The CDR writer all calls are delegated to. */
    protected CDROutputStream writer;

    /** A GIOP 1.2 stream of the standard buffer size. */
    public EncoderOutputStream(org.omg.CORBA.ORB orb) {
        this(orb, BufferPool.BUFFER_SIZE, TcsToCharConverter.ISO_8859_1);
    }

    /**
     * A GIOP 1.2 stream whose buffer starts at size bytes and whose chars go out in the code set
     * encoding (an OSF code set id such as 0x00010001 for ISO 8859-1 or 0x05010001 for UTF-8).
     */
    public EncoderOutputStream(org.omg.CORBA.ORB orb, int size, int encoding) {
        writer = new CDROutputStream(orb, size, (byte) 1, (byte) 2, this);
        writer.setCodeSets(encoding, TcsToCharConverter.UTF_16);
    }

    /** A stream of the standard buffer size at the given GIOP version. */
    public EncoderOutputStream(com.ibm.rmi.ORB orb, byte major, byte minor) {
        writer = new CDROutputStream(orb, BufferPool.BUFFER_SIZE, major, minor, this);
    }

    /** The writer; a CDR stream here, since this ORB writes no other encoding. */
    public com.ibm.CORBA.iiop.CDROutputStream getWriter() {
        return writer;
    }

    // ------------------------------------------------------------------ buffer and state

    public int get_offset() {
        return writer.get_offset();
    }

    public boolean isLittleEndian() {
        return writer.isLittleEndian();
    }

    void setLittleEndian(boolean littleEndian) {
        writer.setLittleEndian(littleEndian);
    }

    public byte getGIOPMajor() {
        return writer.getGIOPMajor();
    }

    public byte getGIOPMinor() {
        return writer.getGIOPMinor();
    }

    public int getTcsC() {
        return writer.getTcsC();
    }

    public int getTcsW() {
        return writer.getTcsW();
    }

    public void setCodeSets(int tcsChar, int tcsWChar) {
        writer.setCodeSets(tcsChar, tcsWChar);
    }

    /** Mode 1 marks header and service-context writes; 0 is a message body. */
    public byte getMode() {
        return writer.getMode();
    }

    public void setMode(byte mode) {
        writer.setMode(mode);
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return writer.orb();
    }

    /** A reader over a copy of the bytes written, with this stream's byte order and versions. */
    @Override
    public InputStream create_input_stream() {
        return new EncoderInputStream(this, toByteArray(), 0);
    }

    @Override
    public void putEndian() {
        writer.putEndian();
    }

    @Override
    public byte[] toByteArray() {
        return writer.toByteArray();
    }

    @Override
    public void releaseBuffer() {
        writer.releaseBuffer();
    }

    public Object writePlaceHolderOctet(byte value) {
        return writer.writePlaceHolderOctet(value);
    }

    public Object writePlaceHolderLong(int value) {
        return writer.writePlaceHolderLong(value);
    }

    public void rewriteOctet(byte value, Object position) {
        writer.rewriteOctet(value, position);
    }

    public void rewriteLong(int value, Object position) {
        writer.rewriteLong(value, position);
    }

    public void setPaddingPending() {
        writer.setPaddingPending();
    }

    public void clearPaddingPending() {
        writer.clearPaddingPending();
    }

    // ------------------------------------------------------------------ OutputStream

    @Override
    public void write_boolean(boolean value) {
        writer.write_boolean(value);
    }

    @Override
    public void write_char(char value) {
        writer.write_char(value);
    }

    @Override
    public void write_wchar(char value) {
        writer.write_wchar(value);
    }

    @Override
    public void write_octet(byte value) {
        writer.write_octet(value);
    }

    @Override
    public void write_short(short value) {
        writer.write_short(value);
    }

    @Override
    public void write_ushort(short value) {
        writer.write_ushort(value);
    }

    @Override
    public void write_long(int value) {
        writer.write_long(value);
    }

    @Override
    public void write_ulong(int value) {
        writer.write_ulong(value);
    }

    @Override
    public void write_longlong(long value) {
        writer.write_longlong(value);
    }

    @Override
    public void write_ulonglong(long value) {
        writer.write_ulonglong(value);
    }

    @Override
    public void write_float(float value) {
        writer.write_float(value);
    }

    @Override
    public void write_double(double value) {
        writer.write_double(value);
    }

    @Override
    public void write_string(String value) {
        writer.write_string(value);
    }

    @Override
    public void write_wstring(String value) {
        writer.write_wstring(value);
    }

    @Override
    public void write_fixed(BigDecimal value) {
        writer.write_fixed(value);
    }

    @Override
    public void write_boolean_array(boolean[] value, int offset, int length) {
        writer.write_boolean_array(value, offset, length);
    }

    @Override
    public void write_char_array(char[] value, int offset, int length) {
        writer.write_char_array(value, offset, length);
    }

    @Override
    public void write_wchar_array(char[] value, int offset, int length) {
        writer.write_wchar_array(value, offset, length);
    }

    @Override
    public void write_octet_array(byte[] value, int offset, int length) {
        writer.write_octet_array(value, offset, length);
    }

    @Override
    public void write_short_array(short[] value, int offset, int length) {
        writer.write_short_array(value, offset, length);
    }

    @Override
    public void write_ushort_array(short[] value, int offset, int length) {
        writer.write_ushort_array(value, offset, length);
    }

    @Override
    public void write_long_array(int[] value, int offset, int length) {
        writer.write_long_array(value, offset, length);
    }

    @Override
    public void write_ulong_array(int[] value, int offset, int length) {
        writer.write_ulong_array(value, offset, length);
    }

    @Override
    public void write_longlong_array(long[] value, int offset, int length) {
        writer.write_longlong_array(value, offset, length);
    }

    @Override
    public void write_ulonglong_array(long[] value, int offset, int length) {
        writer.write_ulonglong_array(value, offset, length);
    }

    @Override
    public void write_float_array(float[] value, int offset, int length) {
        writer.write_float_array(value, offset, length);
    }

    @Override
    public void write_double_array(double[] value, int offset, int length) {
        writer.write_double_array(value, offset, length);
    }

    @Override
    public void write_any_array(Any[] value, int offset, int length) {
        writer.write_any_array(value, offset, length);
    }

    @Override
    public void write_Object(org.omg.CORBA.Object value) {
        writer.write_Object(value);
    }

    @Override
    public void write_TypeCode(TypeCode value) {
        writer.write_TypeCode(value);
    }

    @Override
    public void write_any(Any value) {
        writer.write_any(value);
    }

    @Override
    public void write_Principal(Principal value) {
        writer.write_Principal(value);
    }

    // ------------------------------------------------------------------ values

    @Override
    public void write_value(Serializable value) {
        writer.write_value(value);
    }

    @Override
    public void write_value(Serializable value, Class clz) {
        writer.write_value(value, clz);
    }

    @Override
    public void write_value(Serializable value, String repositoryId) {
        writer.write_value(value, repositoryId);
    }

    @Override
    public void write_value(Serializable value, BoxedValueHelper helper) {
        writer.write_value(value, helper);
    }

    @Override
    public void write_abstract_interface(Object value) {
        writer.write_abstract_interface(value);
    }

    @Override
    public void write_Abstract(Object value) {
        write_abstract_interface(value);
    }

    @Override
    public void write_Value(Serializable value) {
        write_value(value);
    }

    @Override
    public void start_value(String repositoryId) {
        writer.start_value(repositoryId);
    }

    @Override
    public void end_value() {
        writer.end_value();
    }

    /** As a ValueBase (DataOutputStream is one), this stream is a DataOutputStream. */
    @Override
    public String[] _truncatable_ids() {
        return new String[] { "IDL:omg.org/CORBA/DataOutputStream:1.0" };
    }

    // Serializable methods
    private void writeObject(ObjectOutputStream stream) throws IOException {
        NotSerializableException e = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(e, CLASS, "writeObject");
        throw e;
    }
}
