/*
 * Builds the CDR input and output streams and client requests that the ORB uses to read from a
 * Source and write to a Sink, so callers never name the concrete handler classes. Every input
 * stream is a CDRReadHandler over the Source, wrapped in an EncoderInputHandler, with byte order
 * and code sets applied after the handler or stream is created. Output streams and client requests
 * are constructed inside AccessController.doPrivileged, so their constructors run with this
 * class's permissions rather than the caller's. The class keeps no state, and each call returns a
 * new object.
 */
package com.ibm.CORBA.nio;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.jtc.orb.iiop.ClientRequestHandler;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.jtc.orb.nio.CDRReadHandler;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.EncoderOutputHandler;

import java.nio.ByteOrder;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The StreamFactory class presents a common interface to the rest of ORB
 * in order to create the Streams used for reading and writing into FullBuffers
 */
public class StreamFactory
{
    /*
     * The output streams and client requests are created inside a
     * doPrivileged block.
     */

    public static CDRInputStream createCDRInputHandler(final Source source,
                                                       final ORB orb)
    {
        // No byte order is set here, so the stream reads in whatever order the CDRReadHandler
        // starts with.
        CDRReadHandler handler = new CDRReadHandler(orb, source);

       CDRInputStream returnValue = new EncoderInputHandler(handler);
       return returnValue;
    }

    public static CDRInputStream createCDRInputHandler(final Source source,
                                                       final ORB orb,
                                                       final boolean lilEndian)
    {
        BufferHandler handler = new CDRReadHandler(orb, source);
        // The flag maps directly to a ByteOrder: true gives little-endian and false gives
        // big-endian. The order is set on the handler before it is wrapped, so the returned stream
        // already reads in that order.
        handler.setByteOrder(lilEndian
                                ? ByteOrder.LITTLE_ENDIAN
                                : ByteOrder.BIG_ENDIAN);

       CDRInputStream returnValue = new EncoderInputHandler(handler);
       return returnValue;
    }

    /**
     * Create a CDRInputStream for reading data from the provided Source.
     */
    public static CDRInputStream createCDRInputHandler(final Source source,
                                                       final ORB orb,
                                                       final boolean lilEndian,
                                                       final int tcs,
                                                       final int wtcs)
    {
        BufferHandler handler = new CDRReadHandler(orb, source);
        handler.setByteOrder(lilEndian
                                ? ByteOrder.LITTLE_ENDIAN
                                : ByteOrder.BIG_ENDIAN);

       CDRInputStream returnValue = new EncoderInputHandler(handler);
       // Code sets are applied to the wrapping stream, not to the handler; tcs and wtcs are passed
       // through unchanged in that order.
       returnValue.setCodeSets(tcs,wtcs);
       return returnValue;
    }

    /**
     * Create a CDRInputStream for reading data from the provided
     * Source.
     */
    public static CDRInputStream createCDRInputHandler(final Source source,
                                                       final ORB orb,
                                                       final int tcs,
                                                       final int wtcs)
    {
        // This is the same as the five-argument form without a byte order, so only the code sets
        // differ from the handler's defaults.
        CDRReadHandler handler = new CDRReadHandler(orb, source);

       CDRInputStream returnValue = new EncoderInputHandler(handler);
       returnValue.setCodeSets(tcs,wtcs);
       return returnValue;
    }

    //------------------------------------------------------------------

    public static CDROutputStream createCDROutputHandler(final Sink sink)
    {
        // The raw PrivilegedAction returns Object, so the result is cast. This constructor
        // receives only the sink, with no ORB or byte order.
        return  (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run(){
            return new EncoderOutputHandler(sink);
       }});

    }

    public static CDROutputStream createCDROutputHandler(final ORB orb,
                                                         final Sink sink,
                                                         final boolean littleEndian)
    {
        // littleEndian goes into the EncoderOutputHandler constructor, unlike the input side,
        // where the order is set on the handler after construction.
        return  (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run(){
            return new EncoderOutputHandler(orb,sink,littleEndian);
       }});

    }

    public static CDROutputStream createCDROutputHandler(final ORB orb,
                                                         final Sink sink,
                                                         final boolean littleEndian,
                                                         final int size)
    {
        // size is passed straight to the constructor, and any effect it has on buffering is
        // decided there.
        return  (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run(){
            return new EncoderOutputHandler(orb,sink,littleEndian,size);
       }});

    }
    //------------------------------------------------------------------

    public static ClientRequest createClientRequest(final ORB orb,
                                                    final Sink sink,
                                                    final String opName,
                                                    final boolean oneway,
                                                    final boolean lilEndian)
    {

        // The request handler is built in the same privileged way as the output streams and
        // receives the operation name, the oneway flag and the byte order together; the cast
        // returns it typed as ClientRequest.
        return  (ClientRequest) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run(){
            return new ClientRequestHandler(orb,sink,opName,
                                         oneway,lilEndian);
       }});

    }

    //------------------------------------------------------------------

}
