/*
 * The CDR writer behind EncoderOutputStream. It encodes every IDL type as GIOP 1.0, 1.1 or 1.2
 * CDR in the stream's byte order into one growing buffer taken from the ORB's BufferPool:
 * primitives aligned to their size relative to the start of the stream (or of the encapsulation
 * being written), chars and strings in the negotiated char code set, wchars and wstrings in UTF-16
 * by the rules of the GIOP version, fixed as packed BCD, TypeCodes with encapsulations for the
 * complex kinds and indirections for recursive and repeated ones, Anys, object references as
 * IORs, and CORBA 2.3 values (null, indirection, repository ids, chunking, end tags). It also keeps
 * the placeholders that Message patches once a header field is known. User code (helpers, value
 * _write methods, Any values) is always handed the owning EncoderOutputStream, never this writer.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    private final EncoderOutputStream parent;
    private final org.omg.CORBA.ORB orb;
    private final BufferPool pool;
    private byte[] buf;
    private int index;

    private boolean littleEndian = false;
    private final byte giopMajor;
    private final byte giopMinor;
    private int tcsC = TcsToCharConverter.ISO_8859_1;
    private int tcsW = TcsToCharConverter.UTF_16;
    private byte mode;

    /** Alignment owed before the next write (the GIOP 1.2 body padding), 0 for none. */
    private int paddingPending;

    /** Start of the innermost encapsulation being written; alignment is relative to it. */
    private int encapBase;

    /** Top-level TypeCode in progress: complete TypeCodes by identity, open ones by id. */
    private int typeCodeDepth;
    private IdentityHashMap<TypeCode, Integer> typeCodePositions;
    private HashMap<String, Integer> openTypeCodes;

    /** Values written so far, by identity, at the position of their value tag. */
    private IdentityHashMap<Object, Integer> valueCache;

    /** Chunked values now open (the end tag of the innermost is -chunkLevel). */
    private int chunkLevel;
    /** Position of the size of the open chunk, or -1. */
    private int chunkSizePos = -1;
    /** True while a value header is written: such writes never open a chunk. */
    private boolean inValueHeader;

    public CDROutputStream(org.omg.CORBA.ORB orb, int size, byte major, byte minor,
                           EncoderOutputStream parent) {
        this.orb = orb;
        this.parent = parent;
        this.giopMajor = major;
        this.giopMinor = minor;
        this.pool = orb instanceof com.ibm.rmi.ORB ? ((com.ibm.rmi.ORB) orb).getBufferPool() : null;
        this.buf = pool != null ? pool.getBuffer(size) : new byte[Math.max(size, 64)];
    }

    // ------------------------------------------------------------------ buffer and state

    public int get_offset() {
        return index;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public byte getGIOPMajor() {
        return giopMajor;
    }

    public byte getGIOPMinor() {
        return giopMinor;
    }

    public int getTcsC() {
        return tcsC;
    }

    public int getTcsW() {
        return tcsW;
    }

    /** Sets the transmission code sets; 0 stands for the default (ISO 8859-1, UTF-16). */
    public void setCodeSets(int tcsChar, int tcsWChar) {
        tcsC = tcsChar != 0 ? tcsChar : TcsToCharConverter.ISO_8859_1;
        tcsW = tcsWChar != 0 ? tcsWChar : TcsToCharConverter.UTF_16;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    @Override
    public InputStream create_input_stream() {
        return parent.create_input_stream();
    }

    @Override
    public void putEndian() {
        write_boolean(littleEndian);
    }

    @Override
    public byte[] toByteArray() {
        byte[] b = new byte[index];
        System.arraycopy(checkBuffer(), 0, b, 0, index);
        return b;
    }

    @Override
    public void releaseBuffer() {
        if (pool != null && buf != null) {
            pool.releaseBuffer(buf);
        }
        buf = null;
    }

    private byte[] checkBuffer() {
        if (buf == null) {
            throw new MARSHAL("Output stream used after releaseBuffer", 0, CompletionStatus.COMPLETED_NO);
        }
        return buf;
    }

    /** Makes room for n more bytes, growing the buffer to at least twice its size. */
    private void ensure(int n) {
        byte[] b = checkBuffer();
        if (index + n > b.length) {
            byte[] nb = new byte[Math.max(b.length * 2, index + n)];
            System.arraycopy(b, 0, nb, 0, index);
            if (pool != null) {
                pool.releaseBuffer(b);
            }
            buf = nb;
        }
    }

    /** Writes zero octets until the position is a multiple of align from the encapsulation start. */
    private void pad(int align) {
        int r = (index - encapBase) & (align - 1);
        if (r != 0) {
            int n = align - r;
            ensure(n);
            for (int i = 0; i < n; i++) {
                buf[index++] = 0;
            }
        }
    }

    /**
     * Readies the stream for a primitive of the given alignment and size: pays owed body padding,
     * opens a chunk when inside a chunked value, aligns and makes room.
     */
    private void prepare(int align, int size) {
        if (paddingPending != 0) {
            int p = paddingPending;
            paddingPending = 0;
            pad(p);
        }
        if (chunkLevel > 0 && chunkSizePos < 0 && !inValueHeader) {
            pad(4);
            ensure(4);
            chunkSizePos = index;
            index += 4;
        }
        pad(align);
        ensure(size);
    }

    /** Asks that the next write start on an 8-octet boundary (a GIOP 1.2 message body). */
    public void setPaddingPending() {
        paddingPending = 8;
    }

    /** Drops owed body padding: the message ended with no body after the header. */
    public void clearPaddingPending() {
        paddingPending = 0;
    }

    private void put2(short v) {
        if (littleEndian) {
            buf[index++] = (byte) v;
            buf[index++] = (byte) (v >>> 8);
        } else {
            buf[index++] = (byte) (v >>> 8);
            buf[index++] = (byte) v;
        }
    }

    private void put4(int v) {
        putLongAt(index, v);
        index += 4;
    }

    private void putLongAt(int pos, int v) {
        GIOPHeader.writeLong(buf, pos, v, littleEndian);
    }

    private void put8(long v) {
        if (littleEndian) {
            put4((int) v);
            put4((int) (v >>> 32));
        } else {
            put4((int) (v >>> 32));
            put4((int) v);
        }
    }

    // ------------------------------------------------------------------ placeholders

    public Object writePlaceHolderOctet(byte value) {
        prepare(1, 1);
        int pos = index;
        buf[index++] = value;
        return pos;
    }

    public Object writePlaceHolderLong(int value) {
        prepare(4, 4);
        int pos = index;
        put4(value);
        return pos;
    }

    public void rewriteOctet(byte value, Object position) {
        checkBuffer()[(Integer) position] = value;
    }

    public void rewriteLong(int value, Object position) {
        checkBuffer();
        putLongAt((Integer) position, value);
    }

    // ------------------------------------------------------------------ primitives

    @Override
    public void write_boolean(boolean value) {
        write_octet(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public void write_octet(byte value) {
        prepare(1, 1);
        buf[index++] = value;
    }

    @Override
    public void write_short(short value) {
        prepare(2, 2);
        put2(value);
    }

    @Override
    public void write_ushort(short value) {
        write_short(value);
    }

    @Override
    public void write_long(int value) {
        prepare(4, 4);
        put4(value);
    }

    @Override
    public void write_ulong(int value) {
        write_long(value);
    }

    @Override
    public void write_longlong(long value) {
        prepare(8, 8);
        put8(value);
    }

    @Override
    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    @Override
    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    @Override
    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }

    // ------------------------------------------------------------------ chars and strings

    private static DATA_CONVERSION noMapping(char c) {
        return new DATA_CONVERSION("Character 0x" + Integer.toHexString(c)
                + " does not map to the transmission code set", OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    /** The octet of c in the char transmission code set (IDL char is one octet). */
    private byte charOctet(char c) {
        int limit;
        switch (tcsC) {
        case TcsToCharConverter.ISO_8859_1:
            limit = 0xff;
            break;
        case TcsToCharConverter.ISO_646:
        case TcsToCharConverter.UTF_8:
            limit = 0x7f;
            break;
        default:
            throw incompatible(tcsC);
        }
        if (c > limit) {
            throw noMapping(c);
        }
        return (byte) c;
    }

    private static CODESET_INCOMPATIBLE incompatible(int cs) {
        return new CODESET_INCOMPATIBLE("Unsupported transmission code set 0x" + Integer.toHexString(cs),
                OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public void write_char(char value) {
        write_octet(charOctet(value));
    }

    @Override
    public void write_string(String value) {
        if (value == null) {
            throw new BAD_PARAM("Cannot marshal a null string", 0, CompletionStatus.COMPLETED_NO);
        }
        byte[] b;
        if (tcsC == TcsToCharConverter.UTF_8) {
            try {
                ByteBuffer bb = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(value));
                b = new byte[bb.remaining()];
                bb.get(b);
            } catch (CharacterCodingException e) {
                throw new DATA_CONVERSION("String does not map to UTF-8", OMGVMCID.value | 1,
                        CompletionStatus.COMPLETED_NO);
            }
        } else {
            b = new byte[value.length()];
            for (int i = 0; i < b.length; i++) {
                b[i] = charOctet(value.charAt(i));
            }
        }
        write_long(b.length + 1);
        ensure(b.length + 1);
        System.arraycopy(b, 0, buf, index, b.length);
        index += b.length;
        buf[index++] = 0;
    }

    /** wchar and wstring exist only from GIOP 1.1, and only in UTF-16 (or UCS-2) here. */
    private void checkWide() {
        if (giopMajor == 1 && giopMinor == 0) {
            throw new MARSHAL("wchar/wstring cannot be sent over GIOP 1.0", OMGVMCID.value | 5,
                    CompletionStatus.COMPLETED_NO);
        }
        if (tcsW != TcsToCharConverter.UTF_16 && tcsW != TcsToCharConverter.UCS_2) {
            throw incompatible(tcsW);
        }
    }

    private boolean isGIOP12() {
        return giopMajor > 1 || giopMinor >= 2;
    }

    /**
     * GIOP 1.2: an octet count then the UTF-16 octets, big-endian with no byte order mark. GIOP
     * 1.1: two octets in the stream's byte order, aligned on 2.
     */
    @Override
    public void write_wchar(char value) {
        checkWide();
        if (isGIOP12()) {
            write_octet((byte) 2);
            ensure(2);
            buf[index++] = (byte) (value >>> 8);
            buf[index++] = (byte) value;
        } else {
            write_short((short) value);
        }
    }

    /**
     * GIOP 1.2: ulong octet length, then UTF-16 big-endian with no terminator. GIOP 1.1: ulong
     * count of wchars including the terminating null, each two octets in stream order.
     */
    @Override
    public void write_wstring(String value) {
        if (value == null) {
            throw new BAD_PARAM("Cannot marshal a null wstring", 0, CompletionStatus.COMPLETED_NO);
        }
        checkWide();
        int n = value.length();
        if (isGIOP12()) {
            write_long(2 * n);
            ensure(2 * n);
            for (int i = 0; i < n; i++) {
                char c = value.charAt(i);
                buf[index++] = (byte) (c >>> 8);
                buf[index++] = (byte) c;
            }
        } else {
            write_long(n + 1);
            ensure(2 * n + 2);
            for (int i = 0; i < n; i++) {
                put2((short) value.charAt(i));
            }
            put2((short) 0);
        }
    }

    // ------------------------------------------------------------------ arrays

    @Override
    public void write_boolean_array(boolean[] value, int offset, int length) {
        prepare(1, length);
        for (int i = 0; i < length; i++) {
            buf[index++] = value[offset + i] ? (byte) 1 : (byte) 0;
        }
    }

    @Override
    public void write_char_array(char[] value, int offset, int length) {
        prepare(1, length);
        for (int i = 0; i < length; i++) {
            buf[index++] = charOctet(value[offset + i]);
        }
    }

    @Override
    public void write_wchar_array(char[] value, int offset, int length) {
        if (isGIOP12()) {
            for (int i = 0; i < length; i++) {
                write_wchar(value[offset + i]);
            }
        } else {
            checkWide();
            prepare(2, 2 * length);
            for (int i = 0; i < length; i++) {
                put2((short) value[offset + i]);
            }
        }
    }

    @Override
    public void write_octet_array(byte[] value, int offset, int length) {
        prepare(1, length);
        System.arraycopy(value, offset, buf, index, length);
        index += length;
    }

    @Override
    public void write_short_array(short[] value, int offset, int length) {
        prepare(2, 2 * length);
        for (int i = 0; i < length; i++) {
            put2(value[offset + i]);
        }
    }

    @Override
    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    @Override
    public void write_long_array(int[] value, int offset, int length) {
        prepare(4, 4 * length);
        for (int i = 0; i < length; i++) {
            put4(value[offset + i]);
        }
    }

    @Override
    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    @Override
    public void write_longlong_array(long[] value, int offset, int length) {
        prepare(8, 8 * length);
        for (int i = 0; i < length; i++) {
            put8(value[offset + i]);
        }
    }

    @Override
    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    @Override
    public void write_float_array(float[] value, int offset, int length) {
        prepare(4, 4 * length);
        for (int i = 0; i < length; i++) {
            put4(Float.floatToIntBits(value[offset + i]));
        }
    }

    @Override
    public void write_double_array(double[] value, int offset, int length) {
        prepare(8, 8 * length);
        for (int i = 0; i < length; i++) {
            put8(Double.doubleToLongBits(value[offset + i]));
        }
    }

    public void write_any_array(Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_any(value[offset + i]);
        }
    }

    // ------------------------------------------------------------------ fixed

    /**
     * Packed BCD with the value's own digits and scale: one decimal digit per half-octet, most
     * significant first, the last half-octet the sign (0xC positive, 0xD negative); an even digit
     * count gets a leading zero half-octet. IDL fixed has no negative scale.
     */
    @Override
    public void write_fixed(BigDecimal value) {
        BigDecimal v = value.scale() < 0 ? value.setScale(0) : value;
        String d = v.unscaledValue().abs().toString();
        int n = d.length() / 2 + 1;
        byte[] out = new byte[n];
        out[n - 1] = (byte) (v.signum() < 0 ? 0x0d : 0x0c);
        int nibble = 2 * n - 1; // the sign half-octet
        for (int i = d.length() - 1; i >= 0; i--) {
            nibble--;
            int digit = d.charAt(i) - '0';
            out[nibble / 2] |= (byte) ((nibble & 1) == 0 ? digit << 4 : digit);
        }
        write_octet_array(out, 0, n);
    }

    // ------------------------------------------------------------------ Principal, Object, Any

    @Override
    public void write_Principal(Principal value) {
        GIOPHeader.writeOctets(this, value.name());
    }

    /** A nil reference is the nil IOR: an empty type id and no profiles. */
    @Override
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            write_string("");
            write_long(0);
            return;
        }
        if (value instanceof LocalObject) {
            throw new MARSHAL("Cannot marshal a local object", OMGVMCID.value | 4, CompletionStatus.COMPLETED_NO);
        }
        // the IOR comes from this stream's ORB, or else from the ORB the reference belongs to
        org.omg.CORBA.ORB owner = orb;
        if (!(owner instanceof com.ibm.rmi.corba.ORB) && value instanceof ObjectImpl) {
            owner = ((ObjectImpl) value)._orb();
        }
        if (!(owner instanceof com.ibm.rmi.corba.ORB)) {
            throw new MARSHAL("No ORB to give the IOR of " + value.getClass().getName(), 0,
                    CompletionStatus.COMPLETED_NO);
        }
        com.ibm.CORBA.iiop.IOR ior = ((com.ibm.rmi.corba.ORB) owner).objectToIOR(value);
        if (ior == null) {
            write_Object(null);
        } else {
            ior.write(parent);
        }
    }

    @Override
    public void write_any(Any value) {
        write_TypeCode(value.type());
        value.write_value(parent);
    }

    // ------------------------------------------------------------------ TypeCodes

    @Override
    public void write_TypeCode(TypeCode tc) {
        if (typeCodeDepth++ == 0) {
            typeCodePositions = new IdentityHashMap<>();
            openTypeCodes = new HashMap<>();
        }
        try {
            writeTypeCode(tc);
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE("Inconsistent TypeCode: " + e, OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
        } finally {
            typeCodeDepth--;
        }
    }

    /** Writes the indirection marker and the offset from the offset's own position to target. */
    private void writeIndirection(int target) {
        write_long(CDRInputStream.INDIRECTION);
        prepare(4, 4);
        put4(target - index);
    }

    private void writeTypeCode(TypeCode tc) throws BadKind, Bounds {
        int kind;
        try {
            kind = tc.kind().value();
        } catch (BAD_TYPECODE e) {
            // an unresolved recursive placeholder: only an enclosing TypeCode of its id can help
            kind = -1;
        }
        Integer target = typeCodePositions.get(tc);
        if (target == null && (kind == -1 || TypeCodeImpl.hasId(kind))) {
            target = openTypeCodes.get(tc.id());
        }
        if (target != null) {
            writeIndirection(target);
            return;
        }
        if (kind == -1) {
            throw new BAD_TYPECODE("Recursive TypeCode " + tc.id() + " outside its enclosing TypeCode",
                    OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
        }
        write_long(kind);
        int start = index - 4;
        switch (kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            write_long(tc.length());
            return;
        case TCKind._tk_fixed:
            write_ushort(tc.fixed_digits());
            write_short(tc.fixed_scale());
            return;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            break;
        default:
            if (kind > TCKind._tk_abstract_interface) {
                throw new BAD_TYPECODE("Unknown TypeCode kind " + kind, 0, CompletionStatus.COMPLETED_NO);
            }
            if (!TypeCodeImpl.hasId(kind)) {
                return; // the kind alone
            }
        }
        String id = TypeCodeImpl.hasId(kind) ? tc.id() : null;
        if (id != null && id.length() > 0) {
            openTypeCodes.put(id, start);
        }
        int lengthPos = (Integer) writePlaceHolderLong(0);
        int savedBase = encapBase;
        encapBase = index;
        putEndian();
        try {
            writeTypeCodeBody(tc, kind, id);
        } finally {
            encapBase = savedBase;
            if (id != null) {
                openTypeCodes.remove(id);
            }
        }
        rewriteLong(index - lengthPos - 4, lengthPos);
        typeCodePositions.put(tc, start);
    }

    private void writeTypeCodeBody(TypeCode tc, int kind, String id) throws BadKind, Bounds {
        if (id != null) {
            write_string(id);
            write_string(tc.name());
        }
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except:
            write_long(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                write_string(tc.member_name(i));
                writeTypeCode(tc.member_type(i));
            }
            break;
        case TCKind._tk_union: {
            TypeCode disc = tc.discriminator_type();
            writeTypeCode(disc);
            int def = tc.default_index();
            write_long(def);
            write_long(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                if (i == def) {
                    writeZeroLabel(disc);
                } else {
                    tc.member_label(i).write_value(parent);
                }
                write_string(tc.member_name(i));
                writeTypeCode(tc.member_type(i));
            }
            break;
        }
        case TCKind._tk_enum:
            write_long(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                write_string(tc.member_name(i));
            }
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            writeTypeCode(tc.content_type());
            write_long(tc.length());
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            writeTypeCode(tc.content_type());
            break;
        case TCKind._tk_value: {
            write_short(tc.type_modifier());
            TypeCode base = tc.concrete_base_type();
            if (base == null) {
                write_long(TCKind._tk_null);
            } else {
                writeTypeCode(base);
            }
            write_long(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++) {
                write_string(tc.member_name(i));
                writeTypeCode(tc.member_type(i));
                write_short(tc.member_visibility(i));
            }
            break;
        }
        default:
            break; // objref, native and abstract interface: id and name only
        }
    }

    /** The label of a union's default member: a zero of the discriminator type. */
    private void writeZeroLabel(TypeCode disc) throws BadKind {
        TypeCode t = disc;
        while (t.kind().value() == TCKind._tk_alias) {
            t = t.content_type();
        }
        switch (t.kind().value()) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            write_short((short) 0);
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            write_long(0);
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            write_longlong(0);
            break;
        case TCKind._tk_wchar:
            write_wchar((char) 0);
            break;
        default: // boolean, char, octet
            write_octet((byte) 0);
            break;
        }
    }

    // ------------------------------------------------------------------ values

    @Override
    public void write_value(Serializable value) {
        writeValue(value, null);
    }

    @Override
    public void write_value(Serializable value, Class clz) {
        writeValue(value, null);
    }

    @Override
    public void write_value(Serializable value, String repositoryId) {
        writeValue(value, null);
    }

    @Override
    public void write_value(Serializable value, BoxedValueHelper helper) {
        writeValue(value, helper);
    }

    /**
     * An abstract interface: TRUE and an object reference, or FALSE and a value (a null one for
     * null).
     */
    @Override
    public void write_abstract_interface(Object value) {
        if (value instanceof org.omg.CORBA.Object) {
            write_boolean(true);
            write_Object((org.omg.CORBA.Object) value);
        } else {
            write_boolean(false);
            writeValue((Serializable) value, null);
        }
    }

    /** The helper of a boxed IDL type mapped to its own class (X with XHelper), or null. */
    private static BoxedValueHelper boxedHelper(Object value) {
        if (!(value instanceof IDLEntity) || value instanceof ValueBase) {
            return null;
        }
        try {
            Class<?> h = Class.forName(value.getClass().getName() + "Helper", true,
                    value.getClass().getClassLoader());
            if (BoxedValueHelper.class.isAssignableFrom(h)) {
                return (BoxedValueHelper) h.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // not a boxed value type
        }
        return null;
    }

    private void writeValue(Serializable value, BoxedValueHelper helper) {
        if (value == null) {
            write_long(0);
            return;
        }
        if (valueCache == null) {
            valueCache = new IdentityHashMap<>();
        }
        Integer earlier = valueCache.get(value);
        if (earlier != null) {
            writeIndirection(earlier);
            return;
        }
        if (helper == null) {
            helper = boxedHelper(value);
        }
        String[] ids;
        boolean chunk;
        ValueHandler handler = null;
        if (helper != null) {
            ids = new String[] { helper.get_id() };
            chunk = false;
        } else if (value instanceof String) {
            ids = new String[] { CDRInputStream.WSTRING_VALUE_ID };
            chunk = false;
        } else if (value instanceof ValueBase) {
            ids = ((ValueBase) value)._truncatable_ids();
            chunk = ids.length > 1 || value instanceof CustomMarshal;
        } else {
            handler = CDRInputStream.valueHandler();
            if (handler == null) {
                throw new MARSHAL("No ValueHandler for " + value.getClass().getName(), 0,
                        CompletionStatus.COMPLETED_NO);
            }
            ids = new String[] { handler.getRMIRepositoryID(value.getClass()) };
            chunk = handler.isCustomMarshaled(value.getClass());
        }
        chunk |= chunkLevel > 0;
        valueCache.put(value, writeValueHeader(ids, chunk));

        int savedLevel = chunkLevel;
        if (chunk) {
            chunkLevel++;
        }
        try {
            if (helper != null) {
                helper.write_value(parent, value);
            } else if (value instanceof String) {
                write_wstring((String) value);
            } else if (value instanceof CustomMarshal) {
                ((CustomMarshal) value).marshal(parent);
            } else if (value instanceof StreamableValue) {
                ((StreamableValue) value)._write(parent);
            } else if (handler != null) {
                handler.writeValue(parent, value);
            } else {
                throw new MARSHAL("Value " + value.getClass().getName() + " is neither streamable nor custom",
                        0, CompletionStatus.COMPLETED_NO);
            }
            if (chunk) {
                end_value();
            }
        } finally {
            chunkLevel = savedLevel;
        }
    }

    /**
     * Closes the open chunk and writes a value tag and the repository ids, never inside a chunk.
     * Returns the position of the tag.
     */
    private int writeValueHeader(String[] ids, boolean chunk) {
        endChunk();
        inValueHeader = true;
        try {
            prepare(4, 4);
            int tagPos = index;
            write_long(CDRInputStream.MIN_VALUE_TAG
                    | (ids.length > 1 ? CDRInputStream.ID_LIST : CDRInputStream.SINGLE_ID)
                    | (chunk ? CDRInputStream.CHUNKED : 0));
            if (ids.length > 1) {
                write_long(ids.length);
            }
            for (String id : ids) {
                write_string(id);
            }
            return tagPos;
        } finally {
            inValueHeader = false;
        }
    }

    /** Closes the open chunk: patches its size, or takes back an empty one. */
    private void endChunk() {
        if (chunkSizePos >= 0) {
            int size = index - chunkSizePos - 4;
            if (size == 0) {
                index = chunkSizePos;
            } else {
                putLongAt(chunkSizePos, size);
            }
            chunkSizePos = -1;
        }
    }

    /** Custom (RMI stream) values: starts a nested chunked value of the given repository id. */
    public void start_value(String repositoryId) {
        writeValueHeader(new String[] { repositoryId }, true);
        chunkLevel++;
    }

    /** Closes the open chunk, writes the end tag of the innermost chunked value and leaves it. */
    public void end_value() {
        endChunk();
        inValueHeader = true;
        write_long(-chunkLevel);
        inValueHeader = false;
        chunkLevel--;
    }
}
