/*
 * The decoding engine behind an EncoderInputStream. The facade stream forwards nearly every read,
 * position and state call to one DataValueReader: the CDR reader (CDRInputStream), the IDR reader
 * that extends it, or a channel handler that reads from the channel's buffers. Each reader is built
 * with its facade as last argument and hands that facade to code that needs a portable stream
 * (Any values, system exceptions, value factories).
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;

/**
 * The class declares no constructor, and isCollocated is its one field, so all reading,
 * positioning and version handling lives in subclasses. Each abstract method below must be
 * implemented before a subclass can be instantiated, and adding one here breaks every existing
 * subclass until it supplies it.
 */
public abstract class DataValueReader {

    /** True when the stream carries data of a collocated call; such a stream never switches to IDR. */
    protected boolean isCollocated;

    // ---- buffer and position
    public abstract int get_offset();
    public abstract int getSize();
    public abstract boolean isAtEnd();
    /**
     * Alignment is asked for either with an Aligner or, as in the first alignAndCheck overload,
     * with a plain int boundary. Callers choose the overload by whether they hold an Aligner.
     */
    public abstract void toAlign(Aligner aligner, int alignment);
    public abstract void skip(int n);
    public abstract int getBufferStart();
    public abstract int getBufferIndex();
    public abstract void setBufferIndex(int i);
    public abstract void closeBuffer();
    public abstract byte fast_read_byte();
    public abstract void setEndian(boolean littleEndian);
    public abstract int getCurrentRemaining();
    public abstract int checkSize(int size);
    public abstract int alignAndCheck(int align, int need);
    public abstract int alignAndCheck(Aligner aligner, int align, int need);
    public abstract int availableData(int start, int length, int end);
    /**
     * close and available are the only members of this group that declare IOException. It is
     * checked, so their callers must catch or rethrow it.
     */
    public abstract void close() throws IOException;
    public abstract int available() throws IOException;
    public abstract int mark();
    public abstract void printBuffer();
    public abstract void reset(int position);
    public abstract void rewind();
    public abstract int getStreamOffset();
    public abstract void setStreamOffset(int bufferOffset);
    public abstract void setByteBuffer(byte[] buffer);
    public abstract byte[] getByteBuffer();
    public abstract void setStart(int start);
    public abstract int getStart();
    public abstract void setSize(int size);
    public abstract void setLittleEndian(boolean littleEndian);
    public abstract void setOffset(int offset);
    public abstract void consumeEndian();
    public abstract void ignoreReserved();
    /**
     * The argument is the output facade, whose create_input_stream builds an EncoderInputStream
     * from itself and a copy of its bytes.
     */
    public abstract boolean wasCreatedFrom(EncoderOutputStream os);
    public abstract BufferHandler setDataHandler(BufferHandler handler);
    public abstract void unsetDataHandler();

    // ---- versions, connection, mode
    public abstract Interop getInterop();
    public abstract Connection getConnection();
    /**
     * The own GIOP version is set as two bytes, and the partner's as shorts plus an extended
     * short. These are the widths the getters below return, so values read back compare without
     * casts.
     */
    public abstract void setGIOPVersions(byte major, byte minor, short partnerMajor,
            short partnerMinor, short extended);
    /**
     * Only this single-version setter carries the useLongsForStrings flag; setGIOPVersions has
     * none.
     */
    public abstract void setGIOPVersion(byte major, byte minor, boolean useLongsForStrings);
    public abstract void setConnectionType(byte connType);
    public abstract byte getGIOPMajor();
    public abstract byte getGIOPMinor();
    public abstract short getPartnerMajor();
    public abstract short getPartnerMinor();
    public abstract short getPartnerExtended();
    public abstract byte getStreamFormatVersion();
    /**
     * The accessors for the collocated flag are abstract although the field is declared here, so
     * each subclass decides whether it stores the flag in that field.
     */
    public abstract void setIsCollocated(boolean collocated);
    public abstract boolean getIsCollocated();
    public abstract void setMode(byte mode);
    public abstract byte getMode();

    // ---- code sets
    public abstract int getCharCodeSet();
    public abstract int getWCharCodeSet();
    /**
     * Both arguments are int code set ids, the same kind the output facade passes, for example
     * 0x00010001 for ISO 8859-1 chars with UTF-16 wide chars.
     */
    public abstract void setCodeSets(int tcsChar, int tcsWChar);
    public abstract int getTcsC();
    public abstract int getTcsW();
    public abstract TcsToCharConverter getTcsCConverter();
    public abstract TcsToCharConverter getTcsWConverter();
    /**
     * Declared void, so to the compiler a call to it does not end a path. A caller whose method
     * returns a value still needs its own return or throw after it.
     */
    public abstract void raiseWCharMarshal(String message);

    // ---- ORB
    public abstract org.omg.CORBA.ORB getORB();
    /**
     * Of the ORB accessors, getORB and orb return the portable org.omg.CORBA.ORB, this one returns
     * the package's ORB class, and setOrb accepts only the portable type.
     */
    public abstract ORB getOrb();
    public abstract org.omg.CORBA.ORB orb();
    public abstract void setOrb(org.omg.CORBA.ORB orb);

    // ---- primitives and arrays
    public abstract boolean read_boolean();
    public abstract char read_char();
    public abstract char read_wchar();
    public abstract byte read_octet();
    public abstract short read_short();
    public abstract int read_long();
    public abstract long read_longlong();
    /**
     * Returns long, while read_long returns int. The varint reads split the same way:
     * read_longInVarint gives an int and read_longlongInVarint a long.
     */
    public abstract long read_longlong_from_long();
    public abstract int read_longInVarint();
    public abstract long read_longlongInVarint();
    public abstract String read_string();
    public abstract String read_wstring();
    /**
     * Every array read returns nothing and fills the caller's array from offset for length
     * elements, so the caller allocates it large enough beforehand.
     */
    public abstract void read_boolean_array(boolean[] value, int offset, int length);
    public abstract void read_char_array(char[] value, int offset, int length);
    public abstract void read_wchar_array(char[] value, int offset, int length);
    public abstract void read_octet_array(byte[] value, int offset, int length);
    public abstract void read_short_array(short[] value, int offset, int length);
    public abstract void read_long_array(int[] value, int offset, int length);
    public abstract void read_longlong_array(long[] value, int offset, int length);
    public abstract void read_float_array(float[] value, int offset, int length);
    public abstract void read_double_array(double[] value, int offset, int length);
    public abstract void read_any_array(Any[] value, int offset, int length);

    // ---- TypeCode and Any
    public abstract TypeCode read_TypeCode();
    /**
     * TypeCodes are stored and looked up by an int position, the same type get_offset returns.
     */
    public abstract void addTypeAtPosition(TypeCodeImpl tc, int position);
    public abstract TypeCodeImpl getTypeAtPosition(int position);
    public abstract Any read_any();
    public abstract Object fast_readAnyOpt();
    public abstract Object readAnyOpt();
    /**
     * Takes the MARSHAL that was raised along with a TypeCode, and declares the checked
     * ClassNotFoundException, which every caller must handle.
     */
    public abstract Object skipFieldsUsingTypeCode(MARSHAL ex, TypeCode tc)
            throws ClassNotFoundException;

    // ---- object references
    public abstract org.omg.CORBA.Object read_Object();
    public abstract org.omg.CORBA.Object read_Object(Class stubClass);
    /**
     * Takes a com.ibm.rmi.IOR, whereas setCodeBaseRef takes the imported com.ibm.CORBA.iiop.IOR.
     * The two IOR types are distinct and not interchangeable in these signatures.
     */
    public abstract org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class streamFormatStub,
            Class expectedStub);
    public abstract Principal read_Principal();
    public abstract String peekUserExceptionId();
    public abstract void setCodeBaseRef(IOR codeBase);
    public abstract void setCodeBaseRefBytes(WsByteBuffer[] data);
    /**
     * Returns the CodeBase interface that FVDCodeBaseDelegate implements, so a proxy built by
     * createFVDCodeBaseDelegate satisfies this return type.
     */
    public abstract CodeBase getFVDCodeBase();

    // ---- values and abstract interfaces
    public abstract Serializable read_value();
    /**
     * Class and String are both Serializable and neither is a subtype of the other, and
     * BoxedValueHelper is unrelated to both. A call to read_value with a bare null literal is
     * therefore ambiguous and does not compile; callers must cast null to the overload they want.
     */
    public abstract Serializable read_value(Class clz);
    public abstract Serializable read_value(BoxedValueHelper helper);
    public abstract Serializable read_value(Serializable value);
    public abstract Serializable read_value(String repositoryId);
    public abstract Serializable fast_read_value();
    public abstract Serializable fast_read_value(Class clz);
    public abstract Object read_abstract_interface(Class clz);
    public abstract Object fast_read_abstract_interface(Class clz);
    public abstract void addToValueCache(Object value);
    /**
     * Unlike the one-argument overload, this one names the int position the value is cached under.
     */
    public abstract void addToValueCache(int position, Object value);
    public abstract boolean getOldSUID();
    public abstract boolean getPrevIsChunked();
    public abstract int getValueIndirection();
    public abstract void setValueIndirection(int indirection);
    public abstract String getRepositoryIDString();
    public abstract Class getValueClass();
    public abstract void post_fast_read_value(boolean wrappedReadObjectCalled);
    public abstract void post_fast_read_value2(boolean createdObject);
    /**
     * Takes a raw HashMap, while setDeepCopyMap below takes an IdentityHashMap. That map compares
     * keys with ==, so two distinct objects that are equal stay separate entries.
     */
    public abstract void setSerializedFieldsInfo(HashMap serializedFieldsInfo);
    public abstract void setDeepCopyMap(IdentityHashMap map);
    public abstract void start_value();
    public abstract void end_value();
    public abstract void end_block();
    public abstract String[] _truncatable_ids();
    /**
     * The block length is a long, both read and set.
     */
    public abstract long getBlockLength();
    public abstract void setBlockLength(long blockLength);
    public abstract Object readValueTagOrIndirection();
    public abstract com.ibm.rmi.io.IIOPInputStream getIOInputStream();
    public abstract void setClassLoader(ClassLoader classLoader);
    public abstract ClassLoader getClassLoader();
}
