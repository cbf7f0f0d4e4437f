/*
 * Models the 12-byte GIOP message header and serves as the base for the typed request, reply,
 * locate and cancel messages. Incoming headers are parsed from raw bytes by the static
 * createMessage. It checks magic and version, picks a concrete class from the type octet and fills
 * the fields through initializeData. Outgoing headers come from write, which binds an
 * EncoderOutputStream and leaves placeholder positions for flags, type and size. This lets
 * setType, setFragmentToFollow and setSize patch those bytes after the body is known. Message
 * contexts wrap the buffers for tracing and sending, and the Externalizable methods with the IOR
 * and Profile helpers let subclasses serialize themselves.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

public class Message implements com.ibm.CORBA.iiop.Message, Externalizable {

  private static final String CLASS = Message.class.getName();

  protected static final boolean debug = false;

  static final int defaultBufferSize = 1024;

  /**
   * These two values equal bit 0 of the flags octet, so initializeData can compare (flags &
   * BYTE_ORDER_MASK) against them directly.
   */
  static final int GIOPBigEndian = 0;

  static final int GIOPLittleEndian = 1;

  static final int FragHdrLength = 4;

  static final int GIOPBigMagic = 0x47494f50;

  static final int GIOPLittleMagic = 0x504f4947;

  public static final int KeyAddr = 0;

  public static final int ProfileAddr = 1;

  public static final int ReferenceAddr = 2;

  public static final byte HighestGIOPMajor = 1;

  public static final byte HighestGIOPMinor = 2;

  protected static final byte BYTE_ORDER_MASK = 0x01; // bit 0

  private static final byte FRAG_MASK = 0x02; // bit 1

  /**
   * ANDing with this clears only bit 1, e.g. flags 0x03 & INV_FRAG_MASK gives 0x01, so the
   * byte-order bit survives.
   */
  private static final byte INV_FRAG_MASK = (byte) (~FRAG_MASK); // allows us to easily turn off the bit

  // number of bytes to align: 0 bytes -> 0, 1, -> 3, 2 -> 2, etc
  private static final int[] b4Align = { 0, 3, 2, 1 };

  private static final byte[] alignMarker = { '<', '-', '-', '>' };

  // service context used to pad messages onto a word boundary
  private static final ServiceContext alignSC = new ServiceContext(0x49424d08, Message.alignMarker);

  private int magic;

  /**
   * Stays big-endian unless initializeData copies bit 0 of a parsed flags octet into it.
   */
  private byte byteOrder = GIOPBigEndian;

  private byte flags = 0;

  /**
   * Mirrors bit 1 of flags; initializeData and setFragmentToFollow keep the two in step.
   */
  private boolean fragToFollow = false;

  private byte type;

  /**
   * setSize stores the body length without the header, while initializeData stores whatever it is
   * given, which createMessage passes as the full length including the 12 header bytes.
   */
  private int size = 0;

  // GIOP version of the message
  private final byte GIOPMajor;

  private final byte GIOPMinor;

  /**
   * True for GIOP versions 1.0 and 1.1.
   */
  private boolean isPreGIOP12;

  // Positions at which the header fields are rewritten once their
  // final values are known. They are only set by the write method.
  private transient Object flagsPosition = null;

  private transient Object typePosition = null;

  private transient Object sizePosition = null; // position of size var

  /**
   * The stream that owns the placeholder positions below; bound by write and cleared by
   * resetPositions, and every rewrite call goes through it.
   */
  private transient EncoderOutputStream cdrWriter = null;

  /**
   * Handed to GIOPMessageContextBase by createMessageContext and carried through serialization.
   */
  protected int bodyOffset;

  //Message context used in GIOP
  protected transient GIOPMessageContext msgContext = null;

  // true if this message's header has been written
  private boolean hdrWritten = false;

  protected int requestId;

  public Message(byte major, byte minor) {

    GIOPMajor = major;
    GIOPMinor = minor;
    isPreGIOP12 = ((major == 1) && (minor <= 1));

  }

  /**
   * Versions are final, so a deserialized message always reports 1.2, while isPreGIOP12 is later
   * restored from the stream by readExternal.
   */
  public Message() {
    //supports default cstr required to support Externalizable interface
    GIOPMajor = HighestGIOPMajor;
    GIOPMinor = HighestGIOPMinor;
  }

  @Override
  public boolean preGIOP12() {
    return isPreGIOP12;
  }

  @Override
  public int getRequestId() {
    return requestId;
  }

  public void setRequestId(int id) {
    requestId = id;
  }

  @Override
  public final int getType() {
    return type;
  }

  void setType(int value) {
    // The cast keeps only the low 8 bits of value.
    type = (byte) value;

    // Before write has run there is no position, so only the field changes and the value goes out
    // when the header is written.
    if (typePosition != null)
      cdrWriter.rewriteOctet(type, typePosition);
  }

  protected void setHeaderWritten(boolean value) {
    hdrWritten = value;
  }

  protected boolean headerWritten() {
    return hdrWritten;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public boolean isFragmentToFollow() {
    return fragToFollow;
  }

  @Override
  public boolean isLittleEndian() {
    return byteOrder == GIOPLittleEndian;
  }

  byte getByteOrder() {
    return byteOrder;
  }

  /**
   * Return the GIOP major version for this Message.
   * 
   * @return byte
   */
  @Override
  public byte getGIOPMajor() {
    return GIOPMajor;
  }

  /**
   * Return the GIOP minor version for this Message.
   * 
   * @return byte
   */
  @Override
  public byte getGIOPMinor() {
    return GIOPMinor;
  }

  /**
   * Set the size of Message Body
   * May cause padding characters to be rewritten
   */
  public void setSize(int fullMessageSize) {
    //fullMessageSize includes the 12 byte header, but the value part does not
    size = fullMessageSize - 12;
    // Example: setSize(100) stores 88 and, once the header is written, patches 88 into the size
    // placeholder and drops any pending padding.
    if (sizePosition != null) {
      cdrWriter.rewriteLong(size, sizePosition);
      cdrWriter.clearPaddingPending();
    }
  }

  void setFragmentToFollow(boolean value) {
    fragToFollow = value;
    // Example: flags 0x01 becomes 0x03 when set; clearing brings it back to 0x01 and leaves the
    // byte-order bit alone.
    if (fragToFollow)
      flags |= FRAG_MASK;
    else
      flags &= INV_FRAG_MASK;

    //    rewrite flag position
    if (flagsPosition != null)
      cdrWriter.rewriteOctet(flags, flagsPosition);
  }

  /**
   * Sets the header fields of this message.
   */
  protected void initializeData(int m, byte f, byte t, int blen, int rid) {
    magic = m;
    flags = f;
    // Example: f = 0x03 gives byteOrder 1 (little-endian) and fragToFollow true.
    byteOrder = (byte) (f & BYTE_ORDER_MASK);
    fragToFollow = (f & FRAG_MASK) == FRAG_MASK;
    type = t;
    size = blen;
    requestId = rid;
  }

  static Message createMessage(byte major, byte minor, byte type) {
    Message impl = null;

    // Types 0 to 4 get their own subclass; 5, 6 and 7 have no body fields of their own and use a
    // plain Message.
    switch (type) {
    case 0: // Request
      impl = new RequestMessage(major, minor);
      break;
    case 1: // Reply
      impl = new ReplyMessage(major, minor);
      break;
    case 2: // CancelRequest
      impl = new CancelRequestMessage(major, minor);
      break;
    case 3: // LocateRequest
      impl = new LocateRequestMessage(major, minor);
      break;
    case 4: // LocateReply
      impl = new LocateReplyMessage(major, minor);
      break;
    case 5: // CloseConnection, follow intentional!
    case 6: // MessageError
    case 7: // Fragment
      impl = new Message(major, minor);
      break;
    // The byte-array createMessage turns this exception into a CORBA INTERNAL.
    default:
      String msg = "Bad message type: " + type;
      throw new IllegalArgumentException(msg);
    }
    return impl;
  }

  Message createAssociatedMessage(byte type) {
    Message response = null;

    // A fragment that follows a fragment reuses this instance. Its write positions must be dropped
    // first so later setters do not patch the stream of the previous fragment.
    if (this.type == 7 && type == 7) { // fragment following a fragment
      resetPositions(); // prepare myself for instance reuse
      response = this;
    } else {
      response = createMessage(GIOPMajor, GIOPMinor, type);
      // The new message inherits magic, flags and requestId, starts with size 0 and takes the
      // requested type.
      response.initializeData(magic, flags, type, 0, requestId);
    }

    // Clears bit 1 in the copied flags. Positions are null on both paths, so no stream is touched.
    response.setFragmentToFollow(false);

    return response;
  }

  /**
   * Reads the GIOP magic from the first four bytes of the buffers.
   * 
   * @param wsbuf
   * @throws GIOPVersionException
   */
  public static int discriminate(WsByteBuffer[] wsbuf) throws GIOPVersionException {
    int b0 = ByteBufferUtils.get(wsbuf, 0);
    int b1 = ByteBufferUtils.get(wsbuf, 1);
    int b2 = ByteBufferUtils.get(wsbuf, 2);
    int b3 = ByteBufferUtils.get(wsbuf, 3);
    // Each byte is sign-extended when widened, so each shifted value is masked to its own octet.
    // Example: b1 = (byte)0x90 widens to 0xFFFFFF90, shifts to 0xFF900000 and masks to 0x00900000.
    int magic = b0 << 24 & ~0xFFFFFF | b1 << 16 & 0xFF0000 | b2 << 8 & 0xFF00 | b3 << 0 & 0xFF;

    // Only the big and little magic constants are accepted, and the magic is returned unchanged
    // for initializeData.
    if (magic != GIOPBigMagic && magic != GIOPLittleMagic) {
      throw new GIOPVersionException("0x" + Integer.toHexString(magic));
    }

    return magic;
  }

  /**
   * Reads the GIOP magic from the byte array.
   * @param defaultMsgData
   * @param start a valid start position in defaultMsgData for reading the message
   * @throws GIOPVersionException
   */
  public static int discriminate(byte defaultMsgData[], int start) throws GIOPVersionException {
    int b0 = defaultMsgData[0 + start];
    int b1 = defaultMsgData[1 + start];
    int b2 = defaultMsgData[2 + start];
    int b3 = defaultMsgData[3 + start];
    // Same octet assembly as the WsByteBuffer overload, reading four bytes from start onward.
    int magic = b0 << 24 & ~0xFFFFFF | b1 << 16 & 0xFF0000 | b2 << 8 & 0xFF00 | b3 << 0 & 0xFF;

    if (magic != GIOPBigMagic && magic != GIOPLittleMagic) {
      throw new GIOPVersionException("0x" + Integer.toHexString(magic));
    }

    return magic;
  }

  /**
   * Creates a message based on message header information
   * 
   * @param defaultMsgData
   *          message header information (12 bytes)
   * @return new message, with GIOP minor/major type set
   */
  public static Message createMessage(byte defaultMsgData[], int start) throws SystemException, IOException,
      GIOPVersionException {

    Message msg = null;

    // Arrays shorter than a header are rejected, and the exception carries their hex content.
    if (defaultMsgData.length < 12) {
      throw new GIOPVersionException("0x" + Utility.bytesToHexString(defaultMsgData));
    }

    // Header layout from start: bytes 0-3 magic, 4 major, 5 minor, 6 flags, 7 type, 8-11 body
    // length.
    byte type = defaultMsgData[7 + start];
    // magic is preserved no matter what
    int magic = Message.discriminate(defaultMsgData, start);
    byte major = defaultMsgData[4 + start];
    byte minor = defaultMsgData[5 + start];

    // Accepts major 1 with minor up to 2. Example: a 2.0 header raises GIOPVersionException with
    // message "2.0".
    if (major == Message.HighestGIOPMajor && (minor & 0xFF) <= Message.HighestGIOPMinor) {
      // an unknown message type is reported as an INTERNAL exception
      try {
        msg = createMessage(major, minor, type);
      } catch (IllegalArgumentException e) {
        String m = "Bad GIOP request:" + type;
        throw new INTERNAL(m, 1229125003, CompletionStatus.COMPLETED_NO);
      }
    } else {
      throw new GIOPVersionException(major + "." + minor);
    }
    byte f = defaultMsgData[6 + start];
    int blen;

    // Bit 0 of the flags chooses the byte order of the length field. Example: little-endian bytes
    // 10 00 00 00 give blen 16, stored as 28.
    if ((f & BYTE_ORDER_MASK) == GIOPBigEndian) {
      int b0 = defaultMsgData[8 + start] << 24 & ~0xFFFFFF;
      int b1 = defaultMsgData[9 + start] << 16 & 0xFF0000;
      int b2 = defaultMsgData[10 + start] << 8 & 0xFF00;
      int b3 = defaultMsgData[11 + start] << 0 & 0xFF;
      blen = b0 | b1 | b2 | b3;
    } else {
      int b0 = defaultMsgData[11 + start] << 24 & ~0xFFFFFF;
      int b1 = defaultMsgData[10 + start] << 16 & 0xFF0000;
      int b2 = defaultMsgData[9 + start] << 8 & 0xFF00;
      int b3 = defaultMsgData[8 + start] << 0 & 0xFF;
      blen = b0 | b1 | b2 | b3;
    }

    // The header does not carry a request id, so it starts at 0.
    msg.initializeData(magic, f, type, blen + 12, 0);

    return msg;
  }

  public static void readFully(InputStream ins, byte buf[], int start, int nbytes) throws IOException {
    int numRead = 0;
    // Loops until nbytes arrive; a read returning 0 just goes round again.
    while (numRead < nbytes) {
      //This implements retry for failed reads.
      boolean success = false;

      for (int retries = 0; success == false;) {
        int nread;
        try {
          nread = ins.read(buf, start + numRead, nbytes - numRead);
        } catch (IOException ioe) {
          // retries is declared per chunk, so each chunk tolerates five failed reads and the sixth
          // failure is rethrown.
          if (retries++ < 5) { // retry a failed read up to five times
            continue;
          } else
            throw ioe;
        } //catch
        // End of stream before nbytes arrive is reported as an IOException.
        if (nread < 0)
          throw new IOException();

        numRead += nread;
        success = true;
      } //for
    } //while
  } //readFully

  public void write(EncoderOutputStream out) throws SystemException {
    // The caller's mode is saved and restored at the end, so only the header is written in mode 1.
    byte mode = out.getMode();
    out.setMode((byte) 1);

    // A new stream replaces the bound one, except when one is already bound and the new stream's
    // writer is a CDR or IDR output stream; that case is refused.
    if (cdrWriter != out) {
      if (cdrWriter != null && ((out.getWriter() instanceof CDROutputStream)
          || (out.getWriter() instanceof IDROutputStream)))
        throw new IllegalStateException("EncoderOutputStream already set for message");
      else
        cdrWriter = out;
    }

    // The big-endian magic constant is written here whatever byteOrder holds.
    out.write_long(GIOPBigMagic);
    out.write_octet(GIOPMajor);
    out.write_octet(GIOPMinor);
    // Each placeholder call returns a position that setFragmentToFollow, setType and setSize use
    // later to overwrite these bytes.
    flagsPosition = out.writePlaceHolderOctet(flags);
    typePosition = out.writePlaceHolderOctet(type);
    sizePosition = out.writePlaceHolderLong(size);

    out.setMode(mode);
  }

  public void read(org.omg.CORBA.portable.InputStream in) throws SystemException {
    // nothing to read
  } //read

  public String getTypeName() {
    String type_name = null;

    switch (type) {
    case 0:
      type_name = "GIOPRequest";
      break;
    case 1:
      type_name = "GIOPReply";
      break;
    case 2:
      type_name = "GIOPCancelRequest";
      break;
    case 3:
      type_name = "GIOPLocateRequest";
      break;
    case 4:
      type_name = "GIOPLocateReply";
      break;
    case 5:
      type_name = "GIOPCloseConnection";
      break;
    case 6:
      type_name = "GIOPMessageError";
      break;
    case 7:
      type_name = "GIOPFragment";
      break;
    default:
      type_name = "UNKNOWN MESSAGE TYPE";
    }

    return type_name;
  }

  /**
   * resetPositions This method clears the marker variables used
   * to track the position of the flag, size, and type fields of
   * GIOP Message and the cdrWriter variables to null
   * Do NOT ever reuse a fragment message without 
   * calling resetPositions() first to prepare it for reuse.
   */
  void resetPositions() {
    sizePosition = null;
    typePosition = null;
    flagsPosition = null;
    cdrWriter = null;
  }

  public void dumpMessageIfTracing(ORB orb, WsByteBuffer[] wsBuffers, TransportConnection transportConnection) {

    if (orb.CommTraceIsEnabled()) {
      boolean header = true;
      int msgType = getType();

      // Until the header is written, messages of types 0, 1, 3, 4 and 7 are dumped with header set
      // to false; all other types keep it true.
      if (!headerWritten()) {
        // requests, replies, locate requests/replies and fragments
        // are dumped without a header until it has been written
        if (msgType == 7 || msgType == 0
            || msgType == 3 || msgType == 1 || msgType == 4)
          header = false;
      } //if

      // All buffers are flattened into one array so the dump shows the whole outgoing message.
      byte[] data = WsByteBufferUtils.asByteArray(wsBuffers);

      Trace.dump(com.ibm.rmi.ras.Utility.getMessage("Trace.outGoing"), header,
          true, // is output
          data, data.length,
          0, transportConnection);
    }
  }

  public GIOPMessageContext createMessageContext(WsByteBuffer[] data) throws Exception {
    // Replaces any earlier context; the body offset tells the context where the body starts in
    // data.
    msgContext = new GIOPMessageContextBase(this, data, getBodyOffset());
    return msgContext;
  }

  public GIOPMessageContext getMessageContext() {
    return msgContext;
  }

  public GIOPMessageContext flushToMessageContext(ByteBuffer data) throws Exception {
    msgContext = new GIOPMessageContextBase(this, data);
    return msgContext;
  }

  public void writeContext(OutputStream os, ByteBuffer data) throws IOException {
    try {
      //create a message context to wrap the data and write it out
      msgContext = new GIOPMessageContextBase(this, data);
      ((GIOPMessageContextBase) msgContext).write(os, 0);
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public int getBodyOffset() {
    return bodyOffset;
  }

  public void setBodyOffset(int b) {
    bodyOffset = b;
  }

  /**
   * Get the offset in to buffer where writing must begin. 
   */
  public int getWriteOffset() {
    // Needs write to have bound cdrWriter first, and not a resetPositions since.
    return cdrWriter.get_offset();
  }

  //-------------Externalizable Methods----------------

  /**
   * Write the superclass information.
   * Subclasses should override;
   * They should call super.writeExternal() to write their base class data, then
   * save their own data.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only these three fields are saved; header fields are not. The order must match readExternal
    // exactly.
    out.writeBoolean(isPreGIOP12);
    out.writeInt(requestId);
    out.writeInt(bodyOffset);
  } // writeExternal

  /**
   * Read the superclass information.
   * Subclasses should override;
   * They should call super.readExternal() to read their base class data, then
   * read their own data.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    isPreGIOP12 = (in.readBoolean());
    requestId = (in.readInt());
    bodyOffset = (in.readInt());
  } // readExternal

  /**
   * Write the specified IOR object to an external stream. 
   * 
   * @param out The ObjectOutput instance to write to
   * @param ior The IOR to be written. May be null.
   */
  protected static void writeIOR(ObjectOutput out, IOR ior) throws IOException {

    // Write the stringified form of the IOR. If the IOR is null,
    //  then a null string will be written.

    if (ior == null) {
      // A null IOR is written as a null object, and readIOR turns it back into null without
      // needing an ORB.
      out.writeObject(null);
    } else {
      String iorData = ior.stringify();
      out.writeObject(iorData);
    }
  } // writeIOR

  /**
   * Read an IOR object from the external stream.
   * 
   * @return The IOR object. May be null.
   */
  protected static IOR readIOR(ObjectInput in) throws IOException, ClassNotFoundException {

    com.ibm.rmi.IOR result = null; // result to be returned

    // The IOR is stored in its stringified form.
    String iorData = (String) in.readObject();

    if (iorData != null) {
      // Rebuilding an IOR from its string needs the ORB held by GIOPChannelHelper; without it the
      // read fails with an IOException after an FFDC record.
      com.ibm.CORBA.iiop.ORB orb = GIOPChannelHelper.getOrb();

      // Without an ORB the IOR instance can't be reconstructed.
      if (orb == null) {
        Trc.ffdc("No ORB available from GIOPChannelHelper: cannot reconstruct IOR object.", CLASS, "readIOR:861");
        throw new IOException("No ORB available from GIOPChannelHelper: cannot reconstruct IOR object.");
      } // endif

      // Reconstruct the IOR object from the string form we read.
      result = new com.ibm.rmi.IOR(orb, iorData);
    } // endif

    return result;
  } // readIOR

  /**
   * Write the specified Profile object to an external stream.
   * 
   * @param out The ObjectOutput instance to write to
   * @param profile The Profile to be written.
   */
  protected static void writeProfile(ObjectOutput out, Profile profile) throws IOException {

    // Only host, port and object key of the Profile are written.
    out.writeObject(profile.getHost());
    // readProfile reads host, port and key in this same order.
    out.writeInt(profile.getPort());
    out.writeObject(profile.getObjectKeyObject());
  } //writeProfile

  /**
   * Read an Profile from the external stream.
   * 
   * @param in The ObjectInput instance to read from.
   * 
   * @return The Profile object read.
   */
  protected static Profile readProfile(ObjectInput in) throws IOException, ClassNotFoundException {
    // required instance variables
    String host; // the host address target of this profile
    int port; // the port for this profile
    ObjectKey key; // the object key for the target of this profile

    // Read the stuff to construct a new Profile from.
    host = (String) in.readObject();
    port = in.readInt();
    key = (ObjectKey) in.readObject();

    // Reconstructing a Profile requires an ORB.
    com.ibm.CORBA.iiop.ORB orb = GIOPChannelHelper.getOrb();

    // If we have an ORB, go ahead and reconstruct the Profile.
    //  Otherwise, we're in trouble. 
    if (orb != null) {
      // The Profile is rebuilt from host, port and key only, with the ORB from GIOPChannelHelper.
      return new Profile(orb, host, port, key);
    } else {
      Trc.ffdc("No ORB available from GIOPChannelHelper: cannot reconstruct Profile object", CLASS, "readProfile:901");
      throw new IOException("No ORB available from GIOPChannelHelper: cannot reconstruct Profile object");
    } // endif
  } // readProfile

  // write the alignment service context and rewrite the length at the given position
  protected void addAlignmentContext(EncoderOutputStream out, int align, Object sizePosition) {
    // The alignment context is written first, then align is patched into the long at the given
    // position, which is a parameter and not the header's size field.
    alignSC.write(out);
    out.rewriteLong(align, sizePosition);
  }

  protected int alignToWordBoundary(int pos) {
    // Example: pos 13 gives 13 & 3 = 1, adds 3 and returns 16; pos 16 returns 16.
    return pos + b4Align[pos & 0x03]; // mod 4
  }
} // Message
