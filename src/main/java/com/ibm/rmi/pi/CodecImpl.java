/*
 * Implements the IOP Codec, turning Any values into byte arrays and back under a fixed GIOP
 * version. Encoding builds an EncoderOutputStream inside a privileged action and writes an endian
 * flag first. It then marshals either the whole Any, type code and value, or only its value. The
 * bytes are copied out before the stream buffer is released. Decoding wraps the bytes in an
 * EncoderInputStream, sets its GIOP version without byteswap, consumes the leading endian flag,
 * then reads either a full Any or a value of a caller-given TypeCode into a fresh Any from the
 * ORB. Java serialization of the codec is refused.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

public class CodecImpl extends LocalObjectImpl implements Codec {

    /**
     * Class name passed to the trace call when serialization is refused.
     */
    private static final String CLASS = CodecImpl.class.getName();

    /**
     * The major version of the GIOP/IIOP protocol we should use to encode any
     * <code>Any</code>.
     */
    private final byte GIOPmajor;

    /**
     * The minor version of the GIOP/IIOP protocol we should use to encode any
     * <code>Any</code>.
     */
    private final byte GIOPminor;

    /**
     * Used to build every input and output stream and, in decode_value, to create the result Any.
     */
    private final ORB orb;

    /**
     * The version number has no effect in practice, because writeObject always throws.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Construct a <code>CodecImpl</code>.
     *
     * @param orb the <code>ORB</code> to operate on.
     * @param GIOPmajor the major version of GIOP to use to encode.
     * @param GIOPminor the minor version of GIOP to use to encode.
     */
    public CodecImpl(com.ibm.rmi.corba.ORB orb, byte GIOPmajor, byte GIOPminor) {
        // Only this constructor hands the ORB to LocalObjectImpl; the other one relies on the
        // superclass no-argument constructor.
        super(orb);
        this.orb = orb;
        // The version fields are final, so every encode and decode call on one codec uses the same
        // GIOP version.
        this.GIOPmajor = GIOPmajor;
        this.GIOPminor = GIOPminor;
    }

    /**
     * Takes com.ibm.rmi.ORB rather than the com.ibm.rmi.corba.ORB of the first constructor and
     * stores it without passing it to the superclass.
     */
    public CodecImpl(ORB orb, byte GIOPmajor, byte GIOPminor) {
        this.orb = orb;
        this.GIOPmajor = GIOPmajor;
        this.GIOPminor = GIOPminor;
    }

    /**
     * Encode an <code>Any</code> into an octet array.
     *
     * @param any the <code>Any</code> containing the data to be encoded.
     *
     * @return an octet array containing the marshalled data.
     *
     * @exception InvalidTypeForEncoding if the <code>Any</code> holds a
     * <code>TypeCode</code> that has yet to be fully initialized.
     */
    @Override
    public byte[] encode(final Any any) throws org.omg.IOP.CodecPackage.InvalidTypeForEncoding {

        // Create an EncoderOutputStream to marshal the <code>Any</code>
        // into.
        com.ibm.CORBA.iiop.CDROutputStream out = (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            // doPrivileged calls run once, synchronously, so the stream is created under this
            // code's permissions whatever the caller holds; the result is cast to CDROutputStream,
            // which the EncoderOutputStream must be.
            public Object run() {
                // The output holds the endian flag, then the full Any from write_any with its
                // TypeCode, so decode can rebuild it without extra input.
                return new EncoderOutputStream(orb, GIOPmajor, GIOPminor);
            }
        });

        // Enable the stream to handle both endian
        // byte orders.
        out.putEndian();

        try {
            // Write the <code>Any</code> to the output stream.
            out.write_any(any);

            // Get the special GIOP buffer
            byte[] bytes = out.toByteArray();

            // Return the byte array.
            return bytes;
        } finally {
            // Release the GIOP buffer to the byte buffer factory, also when marshalling fails
            out.releaseBuffer();
        }
    }

    /**
     * Encode an <code>Any</code> into an octet array which contains only
     * the value component of the <code>Any</code>.
     *
     * @param any the <code>Any</code> containing the data to be encoded.
     *
     * @return an octet array containing the marshalled data.
     *
     * @exception InvalidTypeForEncoding if the <code>Any</code> holds a
     * <code>TypeCode</code> that has yet to be fully initialized.
     */
    @Override
    public byte[] encode_value(Any any) throws org.omg.IOP.CodecPackage.InvalidTypeForEncoding {

        // Create an EncoderOutputStream to marshal the <code>Any</code>
        // into.
        EncoderOutputStream out = (EncoderOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            // Same privileged stream creation as in encode, but the result is kept as an
            // EncoderOutputStream.
            public Object run() {
                // Only any.write_value is marshalled after the endian flag, so the TypeCode is
                // absent from the bytes and decode_value must be given it to read them back.
                return new EncoderOutputStream(orb, GIOPmajor, GIOPminor);
            }
        });

        // Enable the stream to handle both endian
        // byte orders.
        out.putEndian();

        try {
            // Write the value component of the <code>Any</code> to
            // the output stream.
            any.write_value(out);

            // Get the special GIOP buffer
            byte[] bytes = out.toByteArray();

            // Return the byte array.
            return bytes;
        } finally {
            // Release the GIOP buffer to the byte buffer factory, also when marshalling fails
            out.releaseBuffer();
        }
    }

    /**
     * Decode an octet array into an <code>Any</code>.
     *
     * @param bytes the octet array to be de-marshalled.
     *
     * @return the de-marshalled <code>Any</code>.
     *
     * @exception FormatMismatch if the value within the octet array does
     * not match the <code>TypeCode</code> held within the
     * <code>Any</code>.
     */
    @Override
    public Any decode(byte[] bytes) throws FormatMismatch {

        // Create an EncoderInputStream to marshal the <code>Any</code>
        // from.
        EncoderInputStream in = new EncoderInputStream(orb, bytes, bytes.length);

        // Set the GIOP version of the stream.
        //
        // Note: Set the stream to *not* require a byteswap
        // out of habit since the GIOP spec exepects the
        // [0] endian flag value to be FALSE to indicate
        // big endian byte order.
        // For little endian byte order the [0] endian
        // flag should be TRUE which will trigger a byteswap.
        in.setGIOPVersion(GIOPmajor, GIOPminor, false);

        // Handle the endian byte order flag (since the
        // spec expects to be a value not a CDR marshalled octet)
        in.consumeEndian();

        // Read the <code>Any</code> from the input stream.
        return in.read_any();
    }

    /**
     * Decode an octet array into an <code>Any</code> that has
     * the given <code>TypeCode</code> as its contained type.
     *
     * @param bytes the octet array to be de-marshalled.
     * @param type the <code>TypeCode</code> of the <code>Any</code> to be
     * de-marshalled.
     *
     * @return the de-marshalled <code>Any</code>.
     *
     * @exception FormatMismatch if the value within the octet array does
     * not match the specified <code>TypeCode</code>.
     * @exception TypeMismatch if the specified <code>TypeCode</code> is
     * not legal for the <code>Codec</code>.
     */
    @Override
    public Any decode_value(byte[] bytes, TypeCode type) throws FormatMismatch, TypeMismatch {

        // Create an EncoderInputStream to read the encoded value
        // from.
        EncoderInputStream in = new EncoderInputStream(orb, bytes, bytes.length);

        // Set the GIOP version of the stream.
        //
        // Note: Set the stream to *not* require a byteswap
        // out of habit since the GIOP spec exepects the
        // [0] endian flag value to be FALSE to indicate
        // big endian byte order.
        // For little endian byte order the [0] endian
        // flag should be TRUE which will trigger a byteswap.
        in.setGIOPVersion(GIOPmajor, GIOPminor, false);

        // Create an <code>Any</code> that will be used to create the
        // new <code>Any</code> object to be returned.
        Any any = orb.create_any();

        // Handle the endian byte order flag (since the
        // spec expects to be a value not a CDR marshalled octet)
        in.consumeEndian();

        // Read the value member of the <code>Any</code> to be
        // created.
        any.read_value(in, type);

        // Return the created <code>Any</code>
        return any;
    }

    /**
     * Prevent com.ibm.rmi.pi.CodecImpl and its subclasses from being serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Java serialization calls this private hook for this class and its subclasses; the
        // exception carries the runtime class name, so any attempt to serialize a codec fails.
        NotSerializableException ex = new NotSerializableException(getClass().getName());
        // The failure is recorded through the trace facility before it is thrown to the caller.
        Trc.ffdc(ex, CLASS, "writeObject:134");
        throw ex;
    }

}
// End of com/ibm/rmi/pi/CodecImpl.java
