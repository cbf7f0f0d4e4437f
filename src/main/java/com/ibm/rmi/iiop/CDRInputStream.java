/*
 * The CDR reader: decodes GIOP 1.0, 1.1 and 1.2 CDR data held in a byte array, in either byte
 * order, for the EncoderInputStream facade it is built with.
 *
 * Positions. buf holds the data; index is the next byte to read and size the end of the valid
 * bytes. The stream position of a byte is index - start + streamOffset; alignment and get_offset
 * use it, so a message is aligned from its first header byte and an encapsulation from its
 * byte-order octet. When data runs out the facade's getNextBuffer() is asked for more (a message
 * stream appends the next fragment there; the plain facade raises MARSHAL).
 *
 * Besides primitives, arrays and strings in the negotiated code sets it reads TypeCodes (with
 * indirections and recursion), Anys, object references, Principals and CORBA 2.3 value types:
 * null and indirection tags, codebase URLs, repository ids and truncatable id lists, chunked
 * state with end tags, value factories, boxed values and custom values. Other Serializable
 * classes are read through a javax.rmi.CORBA.ValueHandler.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Principal;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;

public class CDRInputStream extends DataValueReader {

    private static final String CLASS = CDRInputStream.class.getName();

    private static final byte[] EMPTY = new byte[0];

    /** Minor code of a read past the end of the data (as EncoderInputStream.grow uses). */
    private static final int READ_PAST_END = 1229125858;
    /** Minor code of malformed data: a bad tag, length, indirection or TypeCode kind. */
    private static final int BAD_DATA = 1229125860;

    /** Value tags (CORBA 2.3 CDR), which the writer uses too: an indirection, and the base tag. */
    static final int INDIRECTION = 0xffffffff;
    static final int MIN_VALUE_TAG = 0x7fffff00;

    protected EncoderInputStream parent;
    protected org.omg.CORBA.ORB orb;
    protected Connection conn;
    /** The output stream whose bytes this reader reads, when made from one. */
    protected EncoderOutputStream source;

    protected byte[] buf = EMPTY;
    protected int index;
    protected int start;
    protected int size;
    protected int streamOffset;
    protected boolean littleEndian;

    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    /** The partner ORB's version, as its connection or the caller tells it. */
    protected Interop partner = Interop.NO_IBM_ORB;
    protected byte mode;
    /** Transmission code sets; 0 means "the connection's, or the default". */
    protected int tcsC;
    protected int tcsW;
    protected ClassLoader classLoader;

    // TypeCodes by the buffer index of their kind, and those still being read (recursion)
    private Map<Integer, TypeCodeImpl> typeCache;
    private Map<Integer, String> typesInProgress;

    // values, repository ids and codebase URLs by the buffer index of their tag or length
    private Map<Integer, Object> valueCache;
    private Map<Integer, Object> idCache;

    /** Reading the state of a chunked value. */
    private boolean chunking;
    /** Buffer index where the current chunk ends; -1 between chunks. */
    private int blockEnd = -1;
    /** Nesting level of the innermost chunked value being read (1 = outermost). */
    private int chunkLevel;
    /** An end tag read for an inner value that also closed the levels from this one up. */
    private int endedLevel;
    /** The value being read: buffer index of its tag, its repository id, its class. */
    private int valueIndirection = -1;
    private String repIdString;
    private Class valueClass;
    private boolean prevIsChunked;
    /** State of the enclosing values, saved by start_value for end_value. */
    private ArrayDeque<ValueState> valueStack;

    private IOR codeBaseRef;
    private BufferHandler dataHandler;
    private com.ibm.rmi.io.IIOPInputStream ioInputStream;

    // ------------------------------------------------------------------ constructors

    public CDRInputStream(EncoderInputStream parent) {
        this.parent = parent;
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] body, int size, Connection conn,
            EncoderInputStream parent) {
        this(orb, body, size, false, parent);
        this.conn = conn;
        if (conn != null) {
            partner = new Interop(conn.getPartnerMajor(), conn.getPartnerMinor(), conn.getPartnerExtended());
        }
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] body, int size, boolean littleEndian,
            EncoderInputStream parent) {
        this.parent = parent;
        this.orb = orb;
        this.buf = (body == null) ? EMPTY : body;
        this.size = Math.min(size, this.buf.length);
        this.littleEndian = littleEndian;
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] body, int size, boolean littleEndian,
            int tcsChar, int tcsWChar, EncoderInputStream parent) {
        this(orb, body, size, littleEndian, parent);
        this.tcsC = tcsChar;
        this.tcsW = tcsWChar;
    }

    /**
     * Reads bytes written by the given output stream, from offset on, with its byte order, GIOP
     * version, code sets and ORB. Alignment counts from the first byte of body.
     */
    public CDRInputStream(EncoderOutputStream os, byte[] body, int offset,
            EncoderInputStream parent) {
        this(os.orb(), body, (body == null) ? 0 : body.length, os.isLittleEndian(), parent);
        this.source = os;
        this.index = offset;
        this.giopMajor = os.getGIOPMajor();
        this.giopMinor = os.getGIOPMinor();
        this.tcsC = os.getTcsC();
        this.tcsW = os.getTcsW();
    }

    /** A second reader over the same bytes, at the same position and with the same state. */
    public CDRInputStream(CDRInputStream from, EncoderInputStream parent) {
        this.parent = parent;
        this.orb = from.orb;
        this.conn = from.conn;
        this.source = from.source;
        this.buf = from.buf;
        this.index = from.index;
        this.start = from.start;
        this.size = from.size;
        this.streamOffset = from.streamOffset;
        this.littleEndian = from.littleEndian;
        this.giopMajor = from.giopMajor;
        this.giopMinor = from.giopMinor;
        this.partner = from.partner;
        this.mode = from.mode;
        this.tcsC = from.tcsC;
        this.tcsW = from.tcsW;
        this.classLoader = from.classLoader;
        this.isCollocated = from.isCollocated;
        this.codeBaseRef = from.codeBaseRef;
        if (from.typeCache != null) {
            typeCache = new HashMap<Integer, TypeCodeImpl>(from.typeCache);
        }
        if (from.valueCache != null) {
            valueCache = new HashMap<Integer, Object>(from.valueCache);
        }
        if (from.idCache != null) {
            idCache = new HashMap<Integer, Object>(from.idCache);
        }
    }

    /** Like the copy constructor, but reading from the given stream offset. */
    public CDRInputStream(CDRInputStream from, int offset, EncoderInputStream parent) {
        this(from, parent);
        setOffset(offset);
    }

    // ------------------------------------------------------------------ positions and buffer

    /** Stream position of the next byte. */
    public int get_offset() {
        return position(index);
    }

    public int getSize() {
        return size;
    }

    public boolean isAtEnd() {
        return index >= size;
    }

    public void toAlign(Aligner aligner, int alignment) {
        index += padding(alignment);
    }

    public void skip(int n) {
        need(n);
        index += n;
    }

    public int getBufferStart() {
        return start;
    }

    public int getBufferIndex() {
        return index;
    }

    public void setBufferIndex(int i) {
        index = i;
    }

    /** Drops the buffer; the reader has no data afterwards. */
    public void closeBuffer() {
        buf = EMPTY;
        index = start = size = 0;
    }

    public byte fast_read_byte() {
        need(1);
        return buf[index++];
    }

    public void setEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public int getCurrentRemaining() {
        return size - index;
    }

    /** Makes sure size more bytes can be read; returns the buffer index they start at. */
    public int checkSize(int size) {
        need(size);
        return index;
    }

    public int alignAndCheck(int align, int need) {
        return alignAndCheck(null, align, need);
    }

    /**
     * Skips the padding to the next multiple of align (inside a chunked value, reading the next
     * chunk's length first when the current chunk is used up) and makes sure need bytes follow.
     * Returns the buffer index the data starts at.
     */
    public int alignAndCheck(Aligner aligner, int align, int need) {
        prepare(align, need);
        return index;
    }

    /** How many of length bytes from buffer index start lie before end. */
    public int availableData(int start, int length, int end) {
        return Math.max(0, Math.min(length, end - start));
    }

    public void close() throws IOException {
        closeBuffer();
        typeCache = null;
        valueCache = null;
        idCache = null;
    }

    public int available() throws IOException {
        return Math.max(0, size - index);
    }

    public int mark() {
        return get_offset();
    }

    /** Prints the data bytes in hex, 16 a line, with the position of the next byte marked. */
    public void printBuffer() {
        StringBuilder sb = new StringBuilder();
        sb.append(CLASS).append(": ").append(size - start).append(" bytes, next at ")
          .append(get_offset()).append(littleEndian ? ", little-endian" : ", big-endian");
        for (int i = start; i < size; i++) {
            if ((i - start) % 16 == 0) {
                sb.append(String.format("%n%06x ", i - start));
            }
            sb.append(i == index ? '>' : ' ').append(String.format("%02x", buf[i] & 0xff));
        }
        System.out.println(sb);
    }

    public void reset(int position) {
        setOffset(position);
    }

    public void rewind() {
        index = start;
    }

    public int getStreamOffset() {
        return streamOffset;
    }

    public void setStreamOffset(int bufferOffset) {
        streamOffset = bufferOffset;
    }

    public void setByteBuffer(byte[] buffer) {
        buf = (buffer == null) ? EMPTY : buffer;
    }

    public byte[] getByteBuffer() {
        return buf;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public void setOffset(int offset) {
        index = start + offset - streamOffset;
    }

    /** Reads the byte-order octet of an encapsulation: odd means little-endian. */
    public void consumeEndian() {
        littleEndian = (read_octet() & 1) != 0;
    }

    /** Skips the three reserved octets of a GIOP 1.1 or 1.2 request header. */
    public void ignoreReserved() {
        skip(3);
    }

    public boolean wasCreatedFrom(EncoderOutputStream os) {
        return os != null && source == os;
    }

    /**
     * Attaches channel data: the unread bytes of the handler's buffers become this reader's
     * data, read from their first byte, big-endian, with no TypeCodes or values remembered.
     * Returns the handler attached before, or null.
     */
    public BufferHandler setDataHandler(BufferHandler handler) {
        BufferHandler previous = dataHandler;
        dataHandler = handler;
        byte[] data = (handler == null) ? null : WsByteBufferUtils.asByteArray(handler.getBuffers());
        setData(data);
        return previous;
    }

    /** Detaches the data attached last; the reader has no data afterwards. */
    public void unsetDataHandler() {
        dataHandler = null;
        setData(null);
    }

    private void setData(byte[] data) {
        buf = (data == null) ? EMPTY : data;
        index = start = streamOffset = 0;
        size = buf.length;
        littleEndian = false;
        chunking = false;
        blockEnd = -1;
        chunkLevel = endedLevel = 0;
        valueStack = null;
        typeCache = null;
        valueCache = null;
        idCache = null;
    }

    /** Stream position of a buffer index, the base of alignment. */
    private int position(int bufferIndex) {
        return bufferIndex - start + streamOffset;
    }

    private int padding(int align) {
        if (align <= 1) {
            return 0;
        }
        int rem = position(index) % align;
        return (rem == 0) ? 0 : align - rem;
    }

    /** Makes n bytes from index available, asking the facade for more data while they are not. */
    private void need(int n) {
        if (n < 0) {
            throw new MARSHAL("negative length " + n, BAD_DATA, CompletionStatus.COMPLETED_NO);
        }
        while (index + n > size) {
            int before = size;
            if (parent != null) {
                parent.getNextBuffer();
            }
            if (size <= before) {
                throw new MARSHAL("Read beyond end of input stream", READ_PAST_END,
                        CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Gets ready to read n bytes aligned on align: inside chunked value state, first enters the
     * next chunk when the current one is used up, then skips the padding and checks the data is
     * there and inside the chunk.
     */
    private void prepare(int align, int n) {
        if (chunkUsedUp(align)) {
            readChunkLength();
        }
        int pad = padding(align);
        need(pad + n);
        index += pad;
        if (chunking && index + n > blockEnd) {
            throw new MARSHAL("a read of " + n + " bytes crosses the end of a chunk", BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * In chunked value state, true when the next read aligned on align would not start inside
     * the current chunk; the position then moves to the end of that chunk.
     */
    private boolean chunkUsedUp(int align) {
        if (chunking && (blockEnd < 0 || index + padding(align) >= blockEnd)) {
            index = Math.max(index, blockEnd);
            return true;
        }
        return false;
    }

    private void readChunkLength() {
        chunking = false;
        int len = read_long();
        chunking = true;
        if (len <= 0 || len >= MIN_VALUE_TAG) {
            throw new MARSHAL("expected a chunk length, found 0x" + Integer.toHexString(len),
                    BAD_DATA, CompletionStatus.COMPLETED_MAYBE);
        }
        blockEnd = index + len;
    }

    private int rawShort() {
        int b0 = buf[index] & 0xff;
        int b1 = buf[index + 1] & 0xff;
        index += 2;
        return littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    private int rawLong() {
        int v = GIOPHeader.readLong(buf, index, littleEndian);
        index += 4;
        return v;
    }

    /** Reads len octets into dst, across chunks and fragments. */
    private void readOctets(byte[] dst, int off, int len) {
        while (len > 0) {
            prepare(1, 1);
            int n = len;
            if (chunking) {
                n = Math.min(n, blockEnd - index);
            }
            need(n);
            System.arraycopy(buf, index, dst, off, n);
            index += n;
            off += n;
            len -= n;
        }
    }

    // ------------------------------------------------------------------ versions and state

    public Interop getInterop() {
        short major = partner.getPartnerMajor();
        return (major == PartnerVersionUtil.NOT_SET || major == 0) ? Interop.NO_IBM_ORB : partner;
    }

    public Connection getConnection() {
        return conn;
    }

    public void setGIOPVersions(byte major, byte minor, short partnerMajor, short partnerMinor,
            short extended) {
        this.giopMajor = major;
        this.giopMinor = minor;
        this.partner = new Interop(partnerMajor, partnerMinor, extended);
    }

    /**
     * Sets the GIOP version the data follows. The third argument has no effect on CDR: every
     * string length is a ulong whatever the caller prefers.
     */
    public void setGIOPVersion(byte major, byte minor, boolean useLongsForStrings) {
        this.giopMajor = major;
        this.giopMinor = minor;
    }

    public void setConnectionType(byte connType) {
        // the reader reads the same way on every kind of connection
    }

    public byte getGIOPMajor() {
        return giopMajor;
    }

    public byte getGIOPMinor() {
        return giopMinor;
    }

    public short getPartnerMajor() {
        return partner.getPartnerMajor();
    }

    public short getPartnerMinor() {
        return partner.getPartnerMinor();
    }

    public short getPartnerExtended() {
        return partner.getPartnerExtended();
    }

    /** The partner's highest RMI-IIOP stream format version; 1 when no connection tells. */
    public byte getStreamFormatVersion() {
        return (conn != null) ? conn.getStreamFormatVersion() : 1;
    }

    public void setIsCollocated(boolean collocated) {
        isCollocated = collocated;
    }

    public boolean getIsCollocated() {
        return isCollocated;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    // ------------------------------------------------------------------ code sets

    public int getCharCodeSet() {
        return getTcsC();
    }

    public int getWCharCodeSet() {
        return getTcsW();
    }

    public void setCodeSets(int tcsChar, int tcsWChar) {
        this.tcsC = tcsChar;
        this.tcsW = tcsWChar;
    }

    /** The char code set: set on this stream, else negotiated on the connection, else ISO 8859-1. */
    public int getTcsC() {
        if (tcsC != 0) {
            return tcsC;
        }
        if (conn != null && conn.getCharCodeSet() != 0) {
            return conn.getCharCodeSet();
        }
        return TcsToCharConverter.ISO_8859_1;
    }

    /** The wchar code set: set on this stream, else negotiated on the connection, else UTF-16. */
    public int getTcsW() {
        if (tcsW != 0) {
            return tcsW;
        }
        if (conn != null && conn.getWCharCodeSet() != 0) {
            return conn.getWCharCodeSet();
        }
        return TcsToCharConverter.UTF_16;
    }

    public TcsToCharConverter getTcsCConverter() {
        return TcsToCharConverter.getConverter(getTcsC());
    }

    public TcsToCharConverter getTcsWConverter() {
        return TcsToCharConverter.getConverter(getTcsW());
    }

    /**
     * Raises the MARSHAL that GIOP 1.0 wide-character data gets: minor 5 when a server reads it
     * from a client, 6 when a client reads it from a server.
     */
    public void raiseWCharMarshal(String message) {
        boolean server = conn != null && conn.isServer();
        throw new MARSHAL(message, OMGVMCID.value | (server ? 5 : 6),
                CompletionStatus.COMPLETED_NO);
    }

    // ------------------------------------------------------------------ ORB

    public org.omg.CORBA.ORB getORB() {
        return orb;
    }

    public ORB getOrb() {
        return (orb instanceof ORB) ? (ORB) orb : null;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public void setOrb(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    // ------------------------------------------------------------------ primitives

    public boolean read_boolean() {
        return read_octet() != 0;
    }

    public byte read_octet() {
        prepare(1, 1);
        return buf[index++];
    }

    public short read_short() {
        prepare(2, 2);
        return (short) rawShort();
    }

    public int read_long() {
        prepare(4, 4);
        return rawLong();
    }

    public long read_longlong() {
        prepare(8, 8);
        long a = rawLong() & 0xffffffffL;
        long b = rawLong() & 0xffffffffL;
        return littleEndian ? (b << 32) | a : (a << 32) | b;
    }

    public long read_longlong_from_long() {
        return read_long();
    }

    /** A ulong in 7-bit groups, lowest first; a set top bit means another group follows. */
    public int read_longInVarint() {
        return (int) readVarint(5);
    }

    /** A ulonglong in 7-bit groups, lowest first; a set top bit means another group follows. */
    public long read_longlongInVarint() {
        return readVarint(10);
    }

    private long readVarint(int maxBytes) {
        long v = 0;
        for (int i = 0; i < maxBytes; i++) {
            int b = read_octet() & 0xff;
            v |= (long) (b & 0x7f) << (7 * i);
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new MARSHAL("variable-length integer longer than " + maxBytes + " bytes", BAD_DATA,
                CompletionStatus.COMPLETED_MAYBE);
    }

    /** One octet in the char code set. */
    public char read_char() {
        int cs = getTcsC();
        byte b = read_octet();
        if (cs == TcsToCharConverter.ISO_8859_1 || b >= 0) {
            return (char) (b & 0xff);
        }
        return TcsToCharConverter.getConverter(cs).convertChar(new byte[] {b}, 0, 1);
    }

    /**
     * GIOP 1.2: an octet count, then the char's bytes in the wchar code set. GIOP 1.1: two
     * bytes in the stream's byte order. GIOP 1.0 has no wchar.
     */
    public char read_wchar() {
        if (giopMajor == 1 && giopMinor == 0) {
            raiseWCharMarshal("wchar data in GIOP 1.0");
        }
        if (giopMajor == 1 && giopMinor == 1) {
            return (char) read_short();
        }
        int len = read_octet() & 0xff;
        byte[] b = new byte[len];
        readOctets(b, 0, len);
        return getTcsWConverter().convertChar(b, 0, len);
    }

    /** A ulong length counting the terminating NUL, then the bytes in the char code set. */
    public String read_string() {
        int len = read_long();
        if (len == 0) {
            return "";
        }
        if (len < 0) {
            throw new MARSHAL("string length " + (len & 0xffffffffL), BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        byte[] b = GIOPHeader.readOctets(parent, len);
        int n = (b[len - 1] == 0) ? len - 1 : len;
        return getTcsCConverter().convert(b, 0, n);
    }

    /**
     * GIOP 1.2: a ulong count of octets (no NUL), then the text in the wchar code set. GIOP 1.1:
     * a ulong count of chars counting the NUL, then two bytes a char in the stream's byte order.
     * GIOP 1.0 has no wstring.
     */
    public String read_wstring() {
        if (giopMajor == 1 && giopMinor == 0) {
            raiseWCharMarshal("wstring data in GIOP 1.0");
        }
        int len = read_long();
        if (len == 0) {
            return "";
        }
        if (len < 0) {
            throw new MARSHAL("wstring length " + (len & 0xffffffffL), BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (giopMajor == 1 && giopMinor == 1) {
            StringBuilder c = new StringBuilder(Math.min(len, 4096));
            for (int i = 0; i < len; i++) {
                c.append((char) read_short());
            }
            return c.substring(0, (c.charAt(len - 1) == 0) ? len - 1 : len);
        }
        byte[] b = GIOPHeader.readOctets(parent, len);
        return getTcsWConverter().convert(b, 0, len);
    }

    // ------------------------------------------------------------------ arrays

    public void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_boolean();
        }
    }

    public void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_char();
        }
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_wchar();
        }
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        readOctets(value, offset, length);
    }

    public void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_short();
        }
    }

    public void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_long();
        }
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_longlong();
        }
    }

    public void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = Float.intBitsToFloat(read_long());
        }
    }

    public void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = Double.longBitsToDouble(read_longlong());
        }
    }

    public void read_any_array(Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_any();
        }
    }

    // ------------------------------------------------------------------ TypeCodes and Anys

    public TypeCode read_TypeCode() {
        prepare(4, 4);
        int pos = index;
        int kind = rawLong();
        if (kind == INDIRECTION) {
            int offPos = index;
            int target = offPos + read_long();
            TypeCodeImpl tc = getTypeAtPosition(target);
            if (tc != null) {
                return tc;
            }
            String id = (typesInProgress == null) ? null : typesInProgress.get(target);
            if (id != null) {
                return new TypeCodeImpl(orb, id);
            }
            throw new MARSHAL("TypeCode indirection to offset " + (target - offPos)
                    + " reaches no TypeCode", BAD_DATA, CompletionStatus.COMPLETED_MAYBE);
        }
        TypeCode tc;
        try {
            tc = readTypeCodeBody(kind, pos);
        } catch (BAD_PARAM | BAD_TYPECODE e) {
            // What create_*_tc refuses is, on the wire, a malformed TypeCode.
            throw new MARSHAL("malformed TypeCode: " + e.getMessage(), BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (tc instanceof TypeCodeImpl && !isPrimitive(kind)) {
            addTypeAtPosition((TypeCodeImpl) tc, pos);
        }
        return tc;
    }

    /** The kinds without parameters. */
    private static boolean isPrimitive(int kind) {
        return (kind >= TCKind._tk_null && kind <= TCKind._tk_Principal && kind != TCKind._tk_objref)
                || (kind >= TCKind._tk_longlong && kind <= TCKind._tk_wchar);
    }

    private TypeCode readTypeCodeBody(int kind, int pos) {
        switch (kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            return new TypeCodeImpl(orb, kind, read_long());
        case TCKind._tk_fixed: {
            short digits = read_short();
            return new TypeCodeImpl(orb, kind, digits, read_short());
        }
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            return readComplexTypeCode(kind, pos);
        default:
            if (TypeCodeImpl.hasId(kind)) {
                return readComplexTypeCode(kind, pos);
            }
            if (isPrimitive(kind)) {
                return TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind));
            }
            throw new MARSHAL("unknown TypeCode kind " + kind, BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** The kinds whose parameters are an encapsulation, read in place. */
    private TypeCode readComplexTypeCode(int kind, int pos) {
        int len = read_long();
        need(len);
        int end = index + len;
        int savedStart = start;
        int savedOffset = streamOffset;
        boolean savedLE = littleEndian;
        boolean savedChunking = chunking;
        chunking = false;
        start = index;
        streamOffset = 0;
        try {
            consumeEndian();
            switch (kind) {
            case TCKind._tk_sequence:
            case TCKind._tk_array: {
                TypeCode content = read_TypeCode();
                return new TypeCodeImpl(orb, kind, read_long(), content);
            }
            default:
                break;
            }
            String id = read_string();
            String name = read_string();
            if (typesInProgress == null) {
                typesInProgress = new HashMap<Integer, String>();
            }
            if (!id.isEmpty()) {
                typesInProgress.put(pos, id);
            }
            try {
                return readComplexBody(kind, id, name);
            } finally {
                typesInProgress.remove(pos);
            }
        } finally {
            index = end;
            start = savedStart;
            streamOffset = savedOffset;
            littleEndian = savedLE;
            chunking = savedChunking;
        }
    }

    private TypeCode readComplexBody(int kind, String id, String name) {
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except: {
            StructMember[] members = new StructMember[count()];
            for (int i = 0; i < members.length; i++) {
                String mname = read_string();
                members[i] = new StructMember(mname, read_TypeCode(), null);
            }
            return new TypeCodeImpl(orb, kind, id, name, members);
        }
        case TCKind._tk_union: {
            TypeCode disc = read_TypeCode();
            int defaultIndex = read_long();
            UnionMember[] members = new UnionMember[count()];
            for (int i = 0; i < members.length; i++) {
                // On the wire every label is a value of the discriminator type; the default
                // member's carries no meaning and stands in the TypeCode as the zero octet.
                Any label = new AnyImpl(orb);
                label.read_value(parent, disc);
                if (i == defaultIndex) {
                    label.insert_octet((byte) 0);
                }
                String mname = read_string();
                members[i] = new UnionMember(mname, label, read_TypeCode(), null);
            }
            return new TypeCodeImpl(orb, kind, id, name, disc, members);
        }
        case TCKind._tk_enum: {
            String[] members = new String[count()];
            for (int i = 0; i < members.length; i++) {
                members[i] = read_string();
            }
            return new TypeCodeImpl(orb, kind, id, name, members);
        }
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            return new TypeCodeImpl(orb, kind, id, name, read_TypeCode());
        case TCKind._tk_value: {
            short modifier = read_short();
            TypeCode base = read_TypeCode();
            ValueMember[] members = new ValueMember[count()];
            for (int i = 0; i < members.length; i++) {
                String mname = read_string();
                TypeCode mtype = read_TypeCode();
                members[i] = new ValueMember(mname, "", "", "", mtype, null, read_short());
            }
            return new TypeCodeImpl(orb, kind, id, name, modifier, base, members);
        }
        default: // objref, native, abstract interface
            return new TypeCodeImpl(orb, kind, id, name);
        }
    }

    /** A member count, checked against the bytes left so a bad count fails early. */
    private int count() {
        int n = read_long();
        if (n < 0 || n > size - index) {
            throw new MARSHAL("member count " + (n & 0xffffffffL), BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        return n;
    }

    /** Records a TypeCode read at a buffer index, for indirections to it. */
    public void addTypeAtPosition(TypeCodeImpl tc, int position) {
        if (typeCache == null) {
            typeCache = new HashMap<Integer, TypeCodeImpl>();
        }
        typeCache.put(position, tc);
    }

    public TypeCodeImpl getTypeAtPosition(int position) {
        return (typeCache == null) ? null : typeCache.get(position);
    }

    /** A TypeCode, then a value of that type. */
    public Any read_any() {
        return readAny(read_TypeCode());
    }

    private Any readAny(TypeCode tc) {
        Any any = new AnyImpl(orb);
        any.read_value(parent, tc);
        return any;
    }

    public Object fast_readAnyOpt() {
        return readAnyOpt();
    }

    /**
     * Reads an any as Java-to-IDL carries a java.lang.Object: values, object references and
     * abstract interfaces come back as the Java objects they hold, nothing (tk_null) as null,
     * other contents as the Any.
     */
    public Object readAnyOpt() {
        TypeCode tc = read_TypeCode();
        switch (tc.kind().value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return null;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            return read_value(repositoryId(tc));
        case TCKind._tk_objref:
            return read_Object();
        case TCKind._tk_abstract_interface:
            return read_abstract_interface(null);
        default:
            return readAny(tc);
        }
    }

    private static String repositoryId(TypeCode tc) {
        try {
            return tc.id();
        } catch (BadKind e) {
            return null;
        }
    }

    /**
     * Reads past the data tc describes (the fields of a value that could not be built) and
     * returns what was read as an Any; with no TypeCode, ex is thrown.
     */
    public Object skipFieldsUsingTypeCode(MARSHAL ex, TypeCode tc) throws ClassNotFoundException {
        if (tc == null) {
            throw ex;
        }
        return readAny(tc);
    }

    // ------------------------------------------------------------------ object references

    public org.omg.CORBA.Object read_Object() {
        return read_Object(null);
    }

    /**
     * An IOR; a nil one (no profiles) is null, else a reference made by the ORB: a stub of
     * stubClass when that is a concrete stub class, else a plain reference.
     */
    public org.omg.CORBA.Object read_Object(Class stubClass) {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
        ior.read(parent);
        if (ior.isNil()) {
            return null;
        }
        return newObjRef(ior, null, stubClass);
    }

    public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class streamFormatStub,
            Class expectedStub) {
        if (!(orb instanceof com.ibm.rmi.corba.ORB)) {
            throw new MARSHAL("an object reference needs the full ORB, not " + orb, BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        Class stubClass = (expectedStub != null) ? expectedStub : streamFormatStub;
        return ((com.ibm.rmi.corba.ORB) orb).newObjRef(ior, stubClass);
    }

    /** An octet sequence. */
    public Principal read_Principal() {
        byte[] b = GIOPHeader.readOctets(parent);
        PrincipalImpl p = new PrincipalImpl();
        p.name(b);
        return p;
    }

    /** The octet-sequence principal of GIOP 1.0 and 1.1 request headers. */
    private static final class PrincipalImpl extends Principal {
        private byte[] value;

        @SuppressWarnings("deprecation")
        public void name(byte[] value) {
            this.value = value;
        }

        @SuppressWarnings("deprecation")
        public byte[] name() {
            return value;
        }
    }

    /** The repository id that opens a user exception, without moving on. */
    public String peekUserExceptionId() {
        int saved = index;
        try {
            return read_string();
        } finally {
            index = saved;
        }
    }

    public void setCodeBaseRef(IOR codeBase) {
        codeBaseRef = codeBase;
        if (conn != null) {
            conn.setCodeBaseRef(codeBase);
        }
    }

    public void setCodeBaseRefBytes(WsByteBuffer[] data) {
        if (conn == null) {
            throw new UnsupportedOperationException("no connection to keep the codebase for");
        }
        conn.setCodeBaseRefBytes(data, false);
    }

    /** The sending context's CodeBase: the connection's, else one for the codebase set here. */
    public CodeBase getFVDCodeBase() {
        if (conn != null) {
            return conn.getFVDCodeBase();
        }
        if (codeBaseRef != null && getOrb() != null) {
            return FVDCodeBaseDelegate.createFVDCodeBaseDelegate(getOrb(), codeBaseRef);
        }
        return null;
    }

    // ------------------------------------------------------------------ values

    public Serializable read_value() {
        return readValue(null, null, null);
    }

    public Serializable read_value(Class clz) {
        return readValue(clz, null, null);
    }

    public Serializable read_value(BoxedValueHelper helper) {
        return readValue(null, helper.get_id(), helper);
    }

    public Serializable read_value(String repositoryId) {
        return readValue(null, repositoryId, null);
    }

    /**
     * Reads the state of the value whose header was just read into the given instance, as a
     * value factory does: a StreamableValue reads itself, a CustomMarshal value unmarshals from
     * this stream.
     */
    public Serializable read_value(Serializable value) {
        addToValueCache(value);
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._read(parent);
        } else if (value instanceof CustomMarshal) {
            ((CustomMarshal) value).unmarshal(parent);
        } else {
            throw new BAD_PARAM("value of " + value.getClass().getName()
                    + " is neither streamable nor custom", 0, CompletionStatus.COMPLETED_MAYBE);
        }
        return value;
    }

    /** This reader finishes every value itself, so the fast reads are the full ones. */
    public Serializable fast_read_value() {
        return read_value();
    }

    public Serializable fast_read_value(Class clz) {
        return read_value(clz);
    }

    /** A boolean: true for an object reference, false for a value. */
    public Object read_abstract_interface(Class clz) {
        if (read_boolean()) {
            return read_Object(clz);
        }
        return read_value(clz);
    }

    public Object fast_read_abstract_interface(Class clz) {
        return read_abstract_interface(clz);
    }

    public void addToValueCache(Object value) {
        addToValueCache(valueIndirection, value);
    }

    public void addToValueCache(int position, Object value) {
        if (valueCache == null) {
            valueCache = new HashMap<Integer, Object>();
        }
        valueCache.put(position, value);
    }

    /** Whether the partner computes serialVersionUIDs the old way. */
    public boolean getOldSUID() {
        return PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor());
    }

    public boolean getPrevIsChunked() {
        return prevIsChunked;
    }

    public int getValueIndirection() {
        return valueIndirection;
    }

    public void setValueIndirection(int indirection) {
        valueIndirection = indirection;
    }

    public String getRepositoryIDString() {
        return repIdString;
    }

    public Class getValueClass() {
        return valueClass;
    }

    /** Nothing is left pending by fast_read_value, so there is nothing to finish. */
    public void post_fast_read_value(boolean wrappedReadObjectCalled) {
    }

    public void post_fast_read_value2(boolean createdObject) {
    }

    /**
     * Field layouts and copies of Serializable objects belong to the ValueHandler that reads
     * them; this reader keeps neither, so these two have nothing to record.
     */
    public void setSerializedFieldsInfo(HashMap serializedFieldsInfo) {
    }

    public void setDeepCopyMap(IdentityHashMap map) {
    }

    /** The rest of the current chunk. */
    public long getBlockLength() {
        return (blockEnd < 0) ? 0 : blockEnd - index;
    }

    public void setBlockLength(long blockLength) {
        blockEnd = (int) (index + blockLength);
    }

    /** Ends the current chunk: the next read of chunked state starts a new one. */
    public void end_block() {
        if (blockEnd >= 0) {
            index = Math.max(index, blockEnd);
            blockEnd = -1;
        }
    }

    /**
     * Reads a value tag; an indirection gives the value it points at instead of an Integer tag.
     */
    public Object readValueTagOrIndirection() {
        int tag = readValueTag();
        if (tag == INDIRECTION) {
            return indirectValue();
        }
        return tag;
    }

    /** The object input stream the custom data of RMI-IIOP values is read through. */
    public com.ibm.rmi.io.IIOPInputStream getIOInputStream() {
        if (ioInputStream == null) {
            try {
                ioInputStream = new com.ibm.rmi.io.IIOPInputStream(parent);
            } catch (IOException e) {
                MARSHAL m = new MARSHAL("no object input stream: " + e, BAD_DATA,
                        CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                throw m;
            }
        }
        return ioInputStream;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * The ids of the abstract value type DataInputStream, which the facade stream is (the
     * stream CustomMarshal values unmarshal from).
     */
    public String[] _truncatable_ids() {
        return new String[] {"IDL:omg.org/CORBA/DataInputStream:1.0"};
    }

    /**
     * Reads the header of a nested value whose state the caller reads itself (the custom data of
     * an RMI-IIOP value) and enters that state; end_value leaves it.
     */
    public void start_value() {
        int tag = readValueTag();
        if (tag < MIN_VALUE_TAG) {
            throw badTag(tag);
        }
        int tagPos = index - 4;
        String[] ids = readValueHeader(tag);
        if (valueStack == null) {
            valueStack = new ArrayDeque<ValueState>();
        }
        valueStack.push(enterValue(tagPos, (tag & CHUNKED) != 0, ids));
    }

    public void end_value() {
        if (valueStack == null || valueStack.isEmpty()) {
            throw new MARSHAL("end_value without start_value", BAD_DATA,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        leaveValue(valueStack.pop());
    }

    // ---- value encoding (CORBA 2.3 CDR)

    private static final int CODEBASE = 0x1;
    private static final int ID_BITS = 0x6;
    static final int SINGLE_ID = 0x2;
    static final int ID_LIST = 0x6;
    static final int CHUNKED = 0x8;

    static final String WSTRING_VALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";
    private static final String STRING_VALUE_ID = "IDL:omg.org/CORBA/StringValue:1.0";

    /** The reading state of the enclosing value, kept while a nested one is read. */
    private static final class ValueState {
        boolean chunking;
        int blockEnd;
        int indirection;
        String repId;
        Class clz;
        boolean prevIsChunked;
        boolean chunked;
    }

    /** True when the last value tag was read from inside a chunk. */
    private boolean tagInChunk;

    private MARSHAL badTag(int tag) {
        return new MARSHAL("bad value tag 0x" + Integer.toHexString(tag), BAD_DATA,
                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Reads the long that starts a value. Between chunks of an enclosing chunked value the long
     * is either the tag or the length of a chunk that holds a null or indirection tag.
     */
    private int readValueTag() {
        if (chunkUsedUp(4)) {
            chunking = false;
            int t = read_long();
            chunking = true;
            if (t > 0 && t < MIN_VALUE_TAG) {
                blockEnd = index + t;
                tagInChunk = true;
                return read_long();
            }
            blockEnd = -1;
            tagInChunk = false;
            return t;
        }
        tagInChunk = chunking;
        return read_long();
    }

    /**
     * Reads the offset after an indirection tag and returns the value it points at. A value
     * still being built by a ValueHandler is not known here: IndirectionException hands its
     * position to the handler.
     */
    private Serializable indirectValue() {
        boolean saved = chunking;
        chunking = chunking && tagInChunk;
        int offPos;
        int off;
        try {
            prepare(4, 4);
            offPos = index;
            off = rawLong();
        } finally {
            chunking = saved;
        }
        Object v = (valueCache == null) ? null : valueCache.get(offPos + off);
        if (v == null) {
            if (off >= -4) {
                throw new MARSHAL("bad value indirection offset " + off, BAD_DATA,
                        CompletionStatus.COMPLETED_MAYBE);
            }
            throw new org.omg.CORBA.portable.IndirectionException(offPos + off);
        }
        return (Serializable) v;
    }

    /** A string, or an indirection to one read before (codebase URLs and repository ids). */
    private String readSharedString() {
        prepare(4, 4);
        int pos = index;
        int len = rawLong();
        if (len == INDIRECTION) {
            Object s = sharedAt();
            if (!(s instanceof String)) {
                throw new MARSHAL("string indirection reaches no string", BAD_DATA,
                        CompletionStatus.COMPLETED_MAYBE);
            }
            return (String) s;
        }
        index = pos;
        String s = read_string();
        if (idCache == null) {
            idCache = new HashMap<Integer, Object>();
        }
        idCache.put(pos, s);
        return s;
    }

    private Object sharedAt() {
        prepare(4, 4);
        int offPos = index;
        int target = offPos + rawLong();
        return (idCache == null) ? null : idCache.get(target);
    }

    /** The codebase URL and repository ids of a value header; the ids may be none. */
    private String[] readValueHeader(int tag) {
        boolean saved = chunking;
        chunking = false;
        try {
            if ((tag & CODEBASE) != 0) {
                readSharedString();
            }
            switch (tag & ID_BITS) {
            case 0:
                return new String[0];
            case SINGLE_ID:
                return new String[] {readSharedString()};
            case ID_LIST: {
                prepare(4, 4);
                int pos = index;
                int n = rawLong();
                if (n == INDIRECTION) {
                    Object ids = sharedAt();
                    if (!(ids instanceof String[])) {
                        throw new MARSHAL("id list indirection reaches no id list", BAD_DATA,
                                CompletionStatus.COMPLETED_MAYBE);
                    }
                    return (String[]) ids;
                }
                if (n <= 0 || n > size - index) {
                    throw new MARSHAL("repository id count " + n, BAD_DATA,
                            CompletionStatus.COMPLETED_MAYBE);
                }
                String[] ids = new String[n];
                for (int i = 0; i < n; i++) {
                    ids[i] = readSharedString();
                }
                idCache.put(pos, ids);
                return ids;
            }
            default:
                throw badTag(tag);
            }
        } finally {
            chunking = saved;
        }
    }

    /** Saves the enclosing value's state and enters the state of the value whose tag is at tagPos. */
    private ValueState enterValue(int tagPos, boolean chunked, String[] ids) {
        ValueState s = new ValueState();
        s.chunking = chunking;
        s.blockEnd = blockEnd;
        s.indirection = valueIndirection;
        s.repId = repIdString;
        s.clz = valueClass;
        s.prevIsChunked = prevIsChunked;
        s.chunked = chunked;
        prevIsChunked = chunking;
        valueIndirection = tagPos;
        repIdString = (ids.length > 0) ? ids[0] : null;
        valueClass = null;
        if (chunked) {
            chunkLevel++;
        }
        chunking = chunked;
        blockEnd = -1;
        return s;
    }

    /** Reads the end tag of a chunked value and returns to the enclosing value's state. */
    private void leaveValue(ValueState s) {
        if (s.chunked) {
            readEndTag();
        }
        chunking = s.chunking;
        blockEnd = (s.blockEnd > index) ? s.blockEnd : -1;
        valueIndirection = s.indirection;
        repIdString = s.repId;
        valueClass = s.clz;
        prevIsChunked = s.prevIsChunked;
    }

    /**
     * Reads the end tag of the chunked value at the current level, passing over state the value
     * did not read (the data of truncated derived types: whole chunks and nested values). An end
     * tag may also close enclosing levels; their own end then reads nothing.
     */
    private void readEndTag() {
        int level = chunkLevel--;
        if (endedLevel > 0 && level >= endedLevel) {
            if (level == endedLevel) {
                endedLevel = 0;
            }
            return;
        }
        for (;;) {
            index = Math.max(index, blockEnd);
            blockEnd = -1;
            chunking = false;
            int t = read_long();
            // between chunks a negative long is an end tag (-1 too: null and indirection
            // tags of the state are written inside chunks)
            if (t < 0) {
                if (-t > level) {
                    throw new MARSHAL("end tag " + t + " in a value at level " + level, BAD_DATA,
                            CompletionStatus.COMPLETED_MAYBE);
                }
                if (-t < level) {
                    endedLevel = -t;
                }
                return;
            }
            if (t > 0 && t < MIN_VALUE_TAG) {
                skip(t);
                continue;
            }
            index -= 4;
            chunking = true;
            chunkLevel++;
            readValue(null, null, null);
            chunkLevel--;
        }
    }

    private Serializable readValue(Class clz, String expectedId, BoxedValueHelper helper) {
        int tag = readValueTag();
        if (tag == 0) {
            return null;
        }
        if (tag == INDIRECTION) {
            return indirectValue();
        }
        if (tag < MIN_VALUE_TAG) {
            throw badTag(tag);
        }
        int tagPos = index - 4;
        String[] ids = readValueHeader(tag);
        ValueState s = enterValue(tagPos, (tag & CHUNKED) != 0, ids);
        if (repIdString == null) {
            repIdString = expectedId;
        }
        Serializable v = readValueState(ids, clz, expectedId, helper, tagPos);
        addToValueCache(tagPos, v);
        leaveValue(s);
        return v;
    }

    /**
     * Builds a value from its state. In this order: a boxed value through its helper; a factory
     * registered with the ORB for one of the ids; the boxed strings; a class found for an id
     * (or the expected class) that is a value factory's, a boxed type's, a streamable or custom
     * value, or else a Serializable class read by the RMI-IIOP ValueHandler.
     */
    private Serializable readValueState(String[] ids, Class clz, String expectedId,
            BoxedValueHelper helper, int tagPos) {
        if (helper != null) {
            return helper.read_value(parent);
        }
        String[] candidates = ids;
        if (candidates.length == 0) {
            candidates = (expectedId != null) ? new String[] {expectedId} : new String[0];
        }
        for (String id : candidates) {
            ValueFactory f = registeredFactory(id);
            if (f != null) {
                return f.read_value(parent);
            }
        }
        String id = (candidates.length > 0) ? candidates[0] : null;
        if (WSTRING_VALUE_ID.equals(id) || (id == null && clz == String.class)) {
            return read_wstring();
        }
        if (STRING_VALUE_ID.equals(id)) {
            return read_string();
        }
        Class c = null;
        for (int i = 0; c == null && i < candidates.length; i++) {
            c = loadClass(classNameOf(candidates[i]));
        }
        if (c == null) {
            if (clz == null || clz.isInterface() || clz == Object.class) {
                throw new MARSHAL("Unable to locate value factory or class for " + id,
                        OMGVMCID.value | 1, CompletionStatus.COMPLETED_MAYBE);
            }
            c = clz;
        }
        valueClass = c;
        Object extra = newInstanceOf(loadClass(c.getName() + "DefaultFactory"), ValueFactory.class);
        if (extra != null) {
            return ((ValueFactory) extra).read_value(parent);
        }
        extra = newInstanceOf(loadClass(c.getName() + "Helper"), BoxedValueHelper.class);
        if (extra != null) {
            return ((BoxedValueHelper) extra).read_value(parent);
        }
        if (StreamableValue.class.isAssignableFrom(c) || CustomMarshal.class.isAssignableFrom(c)) {
            Object value = newInstanceOf(c, Serializable.class);
            if (value == null) {
                throw new MARSHAL("cannot instantiate value class " + c.getName(),
                        OMGVMCID.value | 1, CompletionStatus.COMPLETED_MAYBE);
            }
            return read_value((Serializable) value);
        }
        javax.rmi.CORBA.ValueHandler handler = valueHandler();
        if (handler == null) {
            throw new MARSHAL("No ValueHandler to read " + c.getName(), 0,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        return handler.readValue(parent, tagPos, c, id, sender());
    }

    /**
     * The sender argument of ValueHandler.readValue: the partner's CodeBase when it sent one
     * (SendingContextRunTime service context) on this connection or set on this stream, else
     * null, as Java-to-IDL gives it. The handler asks it for the sender's form of a class that
     * differs from the local one. Asking the connection for its bytes does not wait for them.
     */
    private org.omg.SendingContext.RunTime sender() {
        boolean sent = (conn != null) ? conn.getCodeBaseRefBytes() != null : codeBaseRef != null;
        return sent ? getFVDCodeBase() : null;
    }

    /**
     * The ValueHandler of the RMI-IIOP implementation named by javax.rmi.CORBA.UtilClass, or null
     * when none is installed.
     */
    static javax.rmi.CORBA.ValueHandler valueHandler() {
        try {
            return javax.rmi.CORBA.Util.createValueHandler();
        } catch (org.omg.CORBA.INITIALIZE | LinkageError e) {
            return null;
        }
    }

    private ValueFactory registeredFactory(String id) {
        if (id == null || !(orb instanceof org.omg.CORBA_2_3.ORB)) {
            return null;
        }
        try {
            return ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(id);
        } catch (BAD_PARAM | NO_IMPLEMENT | SecurityException e) {
            // no registry here: the singleton ORB refuses the lookup
            return null;
        }
    }

    /** A new instance of c through its no-arg constructor when c is a concrete type, else null. */
    private static Object newInstanceOf(Class c, Class type) {
        if (c == null || !type.isAssignableFrom(c) || c.isInterface()
                || java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
            return null;
        }
        try {
            java.lang.reflect.Constructor k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Loads a class through the stream's class loader, the thread's, or the ORB's own. */
    private Class loadClass(String name) {
        if (name == null) {
            return null;
        }
        ClassLoader[] loaders = {classLoader, Thread.currentThread().getContextClassLoader(),
                CDRInputStream.class.getClassLoader()};
        for (ClassLoader l : loaders) {
            if (l != null) {
                try {
                    return Class.forName(name, false, l);
                } catch (ClassNotFoundException | LinkageError e) {
                    // try the next loader
                }
            }
        }
        return null;
    }

    /**
     * The Java class name a repository id names: "RMI:name:hash[:suid]" gives name (with \Uxxxx
     * escapes decoded); "IDL:prefix/Module/Type:1.0" gives the package of the reversed prefix, the
     * modules and the type. Other ids give null.
     */
    private static String classNameOf(String id) {
        if (id == null) {
            return null;
        }
        if (id.startsWith("RMI:")) {
            int end = id.indexOf(':', 4);
            String name = id.substring(4, (end < 0) ? id.length() : end);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == '\\' && i + 5 < name.length() && name.charAt(i + 1) == 'U') {
                    sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 5;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        if (id.startsWith("IDL:")) {
            int end = id.lastIndexOf(':');
            if (end <= 4) {
                return null;
            }
            String[] parts = id.substring(4, end).split("/");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (i == 0 && p.indexOf('.') > 0 && parts.length > 1) {
                    String[] dom = p.split("\\.");
                    for (int j = dom.length - 1; j >= 0; j--) {
                        sb.append(dom[j]).append('.');
                    }
                } else {
                    sb.append(p).append(i < parts.length - 1 ? "." : "");
                }
            }
            return sb.toString();
        }
        return null;
    }
}
