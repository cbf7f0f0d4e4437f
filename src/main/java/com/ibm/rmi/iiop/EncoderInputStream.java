/*
 * Wraps a single DataValueReader and forwards almost every CORBA read, buffer and state call to
 * it, so callers see one input stream type whichever reader does the work. Each constructor picks
 * the reader once: a CDRInputStream by default, or an IDRInputStream when the ORB has schema
 * enabled and the partner's extended version allows it, or when the source stream was already IDR.
 * After construction, switchIfSchemaEnabled can replace a CDR reader with an IDR reader built from
 * it. setGIOPVersions calls it before passing the versions on. The useSchemaForStream flag records
 * the choice so copies and callers can query it without inspecting the reader.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ValueInputStream;

/**
 * Extends com.ibm.CORBA.iiop.CDRInputStream for its type, but keeps its own buffer state in the
 * reader. Every reader is built with this instance as its last argument.
 */
public class EncoderInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements
		DataInputStream, ValueInputStream, PartnerVersion {

	/**
	 * Class name passed to the trace and FFDC calls as their source identifier.
	 */
	private static final String CLASS = EncoderInputStream.class.getName();

	/** Underlying CDR or IDR reader that all calls are delegated to **/
	protected DataValueReader reader = null;
	/** Indicates if this class is using an IDRInputStream or a CDRInputStream **/
	protected boolean useSchemaForStream;

	/**
	 * Fixed at zero, but writeObject below always throws, so the value never comes into play for a
	 * successful serialization.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Builds a CDR reader with no ORB or body; useSchemaForStream keeps its default of false.
	 */
	public EncoderInputStream() {
		super();
		reader = new CDRInputStream(this);
	}

	/**
	 * Resolves to the boolean-endian constructor with false, so the stream is big-endian CDR and
	 * never IDR.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int size) {
		this(orb, aBody, size, false);
	}	  
          
	/**
	 * Chooses IDR only when all three hold: the ORB is a com.ibm.rmi.corba.ORB, that ORB has
	 * schema enabled, and PartnerVersionUtil accepts the connection's extended version. For
	 * example, an extended version of 0 or -1 always yields CDR, even with schema enabled. conn is
	 * dereferenced only inside the ORB type check, so with another ORB type it is passed straight
	 * to the CDR reader.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int size, Connection conn) {
		boolean useSchema = false;
		if (orb instanceof com.ibm.rmi.corba.ORB) {
			boolean schemaEnabled = ((com.ibm.rmi.corba.ORB) orb)
					.isSchemaEnabled();
			// 0 and -1 mean the partner version is unknown
			if (!(conn.getPartnerExtended() == 0 || 
			      conn.getPartnerExtended() == -1)) {
				useSchema = schemaEnabled
						&& PartnerVersionUtil.isUseSchemaEnabled(conn
								.getPartnerExtended());
			} else {
				useSchema = false;
			}
		}
		// The reader receives the same ORB, body, size and connection either way; only its class
		// differs.
		if (useSchema) {
			reader = new IDRInputStream(orb, aBody, size, conn, this);
		} else {
			reader = new CDRInputStream(orb, aBody, size, conn, this);
		}
		// Stored after the reader is chosen so that the flag and the reader type agree for this
		// constructor.
		useSchemaForStream = useSchema;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L,
					CLASS, "constructor:115", "useSchemaForStream --> "
							+ useSchemaForStream + " reader " + reader);
		}
	}

	/**
	 * Adds an explicit byte order but delegates with useIdr false, so the result is always a CDR
	 * reader.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int aSize,
			boolean aLittleEndian) {
		this(orb, aBody, aSize, aLittleEndian, false);
	}  

	/**
	 * The caller picks the reader class directly through useIdr, and the schema flag follows it;
	 * no ORB or partner check is made here.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int aSize,
			boolean aLittleEndian, boolean useIdr) {
		if (useIdr) {
			reader = new IDRInputStream(orb, aBody, aSize, aLittleEndian, this);
			useSchemaForStream = true;
		} else {
			reader = new CDRInputStream(orb, aBody, aSize, aLittleEndian, this);
		}
	}

	/**
	 * Mirrors the writer of the given output stream: a CDROutputStream writer gets a CDR reader,
	 * and any other writer gets an IDR reader with the schema flag set. This keeps bytes written
	 * by one encoding from being read by the other.
	 */
	public EncoderInputStream(EncoderOutputStream aStream, byte[] aBody,
			int offset) {   
		if (aStream.getWriter() instanceof CDROutputStream) {
			reader = new CDRInputStream(aStream, aBody, offset, this);
		} else {
			reader = new IDRInputStream(aStream, aBody, offset, this);
			useSchemaForStream = true;
		}

	}

	/**
	 * Fixes the char and wide-char transmission code sets up front and reads big-endian CDR.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int aSize,
			int tcsChar, int tcsWChar) {

		reader = new CDRInputStream(orb, aBody, aSize, false, tcsChar, tcsWChar, this);
	}

	/**
	 * Same as the code-set constructor above, with a caller-chosen byte order.
	 */
	public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] aBody, int aSize,
			boolean aLittleEndian, int tcsChar, int tcsWChar) {

		reader = new CDRInputStream(orb, aBody, aSize, aLittleEndian, tcsChar, tcsWChar, this);
	}
          
	/**
	 * Copies the source stream's reader kind. The IDR path also copies the schema flag, while the
	 * CDR path leaves it false, which matches a CDR source.
	 */
	public EncoderInputStream(EncoderInputStream aStream) {

		// The cast to CDRInputStream in the else branch holds because every constructor and
		// switchIfSchemaEnabled install only CDR or IDR readers.
		if (aStream.getReader() instanceof IDRInputStream) {
			reader = new IDRInputStream((IDRInputStream) aStream.reader, this);
			useSchemaForStream = aStream.isSchemaEnabledForStream();
		} else {
			reader = new CDRInputStream((CDRInputStream) aStream.reader, this);
		}
	}

	/**
	 * Like the copy constructor, but the new reader is positioned using the given offset instead
	 * of the source reader's position.
	 */
	public EncoderInputStream(EncoderInputStream aStream, int offset) {

		if (aStream.getReader() instanceof IDRInputStream) {
			reader = new IDRInputStream((IDRInputStream) aStream.reader,
					offset, this);
			useSchemaForStream = aStream.isSchemaEnabledForStream();
		} else {
			reader = new CDRInputStream((CDRInputStream) aStream.reader,
					offset, this);
		}
	}

	/**
	 * Returns an independent stream whose new reader is built by the copy constructor, so reading
	 * from the duplicate goes through its own reader object.
	 */
	public com.ibm.CORBA.iiop.CDRInputStream dup() {
		return new EncoderInputStream(this);
	}


	/**
	 * Switches at most once and only from CDR to IDR: once the reader is IDR, or the ORB is not a
	 * com.ibm.rmi.corba.ORB, nothing changes. The rule is the same as the connection
	 * constructor's. For example, with schema enabled and PartnerVersionUtil accepting extended =
	 * 5, the CDR reader is wrapped into a new IDRInputStream; with extended = -1 the reader stays
	 * CDR.
	 */
	public void switchIfSchemaEnabled(short extended) {
		String name = "SwitchIfSchemaEnabled";
		Trc.begin(CLASS, name+":186"+ extended);

		if (!(this.reader instanceof IDRInputStream)
				&& this.orb() instanceof com.ibm.rmi.corba.ORB) {			
			// If the RE Input Stream is to be switched from CDR to IDR, this is
			// the time to do so.
			// The EncoderInputStream by default creates a CDRInputStream.
 
			if (this.reader.isCollocated)
				return;

			boolean useSchema = false;
			boolean schemaEnabled = ((com.ibm.rmi.corba.ORB) this.orb())
					.isSchemaEnabled();
			// 0 and -1 mean the partner version is unknown
			if (!(extended == 0 || extended == -1)) {
				useSchema = schemaEnabled
						&& PartnerVersionUtil.isUseSchemaEnabled(extended);
			} else {
				useSchema = false;
			}
			if (useSchema) {
				// The IDR reader is built from the current CDR reader, so it starts from that
				// reader's state; the old reader is no longer referenced afterwards.
				reader = new IDRInputStream((CDRInputStream) this.reader, this);
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(4112L, this, name + ":213",
							"switching the reader to IDR");
				}
			}
			// Also set when no switch happens, so a CDR stream ends with the flag false.
			useSchemaForStream = useSchema;
		}
	}

	/**
	 * The copy constructors test this reader's class to decide which reader type to create.
	 */
	public DataValueReader getReader() {
		return reader;
	}

	/**
	 * This and the forwarding accessors that follow always consult the current reader, so they see
	 * a reader installed later by switchIfSchemaEnabled.
	 */
	public int get_offset() {
		return reader.get_offset();
	}

	public int getSize() {
		return reader.getSize();
	}

	public boolean isAtEnd() {
		return reader.isAtEnd();
	}

	public Interop getInterop() {
		return reader.getInterop();
	}

	public void toAlign(Aligner aligner, int alignment) {
		reader.toAlign(aligner, alignment);
	}

	public void skip(int n) {
		reader.skip(n);
	}

	public int getBufferStart() {
		return reader.getBufferStart();
	}

	public int getBufferIndex() {
		return reader.getBufferIndex();
	}

	/**
	 * Package-private, like the buffer setters further down, so only this package can move the
	 * read position directly.
	 */
	void setBufferIndex(int i) {
		reader.setBufferIndex(i);
	}

	public void closeBuffer() {
		reader.closeBuffer();
	}

	public Connection getConnection() {
		return reader.getConnection();
	}

	public byte fast_read_byte() {
		return reader.fast_read_byte();
	}

	public void setEndian(boolean littleEndian) {
		reader.setEndian(littleEndian);
	}

	protected int getCurrentRemaining() {
		return reader.getCurrentRemaining();
	}

	/**
	 * Forwards the bounds check to the reader, which owns the buffer and its limits.
	 */
	protected int checkSize(int size) {
		return reader.checkSize(size);
	}

	public int getCharCodeSet() {
		return reader.getCharCodeSet();
	}

	public int getWCharCodeSet() {
		return reader.getWCharCodeSet();
	}

	public void setCodeSets(int tcsChar, int tcsWChar) {
		reader.setCodeSets(tcsChar, tcsWChar);
	}

	public int getTcsC() {
		return reader.getTcsC();
	}

	public int getTcsW() {
		return reader.getTcsW();
	}

	public TcsToCharConverter getTcsCConverter() {
		return reader.getTcsCConverter();
	}

	public TcsToCharConverter getTcsWConverter() {
		return reader.getTcsWConverter();
	}

	public org.omg.CORBA.ORB getORB() {
		return reader.getORB();
	}

	public ORB getOrb() {
		return reader.getOrb();
	}

	public org.omg.CORBA.ORB orb() {
		return reader.orb();
	}

	/**
	 * InputStream abstract class implementation.
	 */

	public final boolean read_boolean() {
		// The primitive reads below go straight to the reader, which handles alignment, byte order
		// and code-set conversion.
		return reader.read_boolean();
	}

	public final String read_string() {
		return reader.read_string();
	}


	public Principal read_Principal() {
		return reader.read_Principal();
	}

	public String peekUserExceptionId() {
		return reader.peekUserExceptionId();
	}

	public final void consumeEndian() {
		reader.consumeEndian();
	}

	/**
	 * The switch must come first: if the reader is replaced, the versions are then set on the new
	 * IDR reader instead of on the discarded CDR reader.
	 */
	public void setGIOPVersions(byte major, byte minor, short partnerMajor,
			short partnerMinor, short exVersion) {

		switchIfSchemaEnabled(exVersion);
		reader.setGIOPVersions(major, minor, partnerMajor, partnerMinor,
				exVersion);
	}

	/**
	 * Defaults useLongsForStrings to false.
	 */
	public void setGIOPVersion(byte major, byte minor) {
		setGIOPVersion(major, minor, false);
	}

	public void setGIOPVersion(byte major, byte minor,
			boolean useLongsForStrings) {
		reader
				.setGIOPVersion(major, minor,
						useLongsForStrings);
	}

	public void setConnectionType(byte connType) {
		reader.setConnectionType(connType);
	}

	protected void raiseWCharMarshal(String message) {
		reader.raiseWCharMarshal(message);
	}

	public byte getGIOPMajor() {
		return reader.getGIOPMajor();
	}

	public byte getGIOPMinor() {
		return reader.getGIOPMinor();
	}

	public short getPartnerMajor() {
		return reader.getPartnerMajor();
	}

	public short getPartnerMinor() {
		return reader.getPartnerMinor();
	}

	public short getPartnerExtended() {
		return reader.getPartnerExtended();
	}

	public byte getStreamFormatVersion() {
		return reader.getStreamFormatVersion();
	}

	public void setCodeBaseRef(IOR cb) {
		reader.setCodeBaseRef(cb);
	}

	public void setCodeBaseRefBytes(WsByteBuffer[] data) {
		reader.setCodeBaseRefBytes(data);
	}

	public void setClassLoader(ClassLoader classLoader) {
		reader.setClassLoader(classLoader);
	}

	public ClassLoader getClassLoader() {
		return reader.getClassLoader();
	}

	public void addTypeAtPosition(TypeCodeImpl tc, int pos) {
		reader.addTypeAtPosition(tc, pos);
	}

	public TypeCodeImpl getTypeAtPosition(int i) {
		return reader.getTypeAtPosition(i);
	}

	/**
	 * This class never supplies another buffer, so any request for one fails with MARSHAL and
	 * COMPLETED_NO.
	 */
	public void getNextBuffer() {
		throw new MARSHAL("InputStream fragmentation error",
				1229125819, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Passes a null aligner, leaving the alignment strategy to the reader.
	 */
	public int alignAndCheck(int align, int need) {
		return alignAndCheck(null, align, need);
	}

	public int alignAndCheck(Aligner aligner, int align, int need) {
		return reader.alignAndCheck(aligner, align, need);
	}

	public int availableData(int start, int length, int end) {
		return reader.availableData(start, length, end);
	}

	/**
	 * Input Stream should never grow.
	 */
	protected void grow(int start, int length) {
		// Any request to grow fails with MARSHAL and COMPLETED_NO, whatever start and length are
		// given.
		throw new MARSHAL("Read beyond end of input stream",
				1229125858, CompletionStatus.COMPLETED_NO);
	}

	public final double read_longdouble() {
		// Always throws NO_IMPLEMENT with COMPLETED_MAYBE, so no bytes are consumed and any caller
		// reading a long double fails.
		throw new NO_IMPLEMENT(
				"long double not implemented (2) - no such type in java",
				1229124491, CompletionStatus.COMPLETED_MAYBE);
	}

	public final char read_char() {
		return reader.read_char();
	}

	/**
	 * Unsigned reads reuse the signed reads and keep the bit pattern. For example, a ushort of
	 * 65535 comes back as -1, so callers must mask the value themselves (value & 0xFFFF).
	 */
	public final short read_ushort() {
		return read_short();
	}

	/**
	 * Unsigned 32-bit values above Integer.MAX_VALUE come back negative; mask with 0xFFFFFFFFL to
	 * recover them.
	 */
	public final int read_ulong() {
		return read_long();
	}

	public long read_longlong_from_long() {
		return reader.read_longlong_from_long();
	}

	public final long read_ulonglong() {
		return read_longlong();
	}

	/**
	 * Reads a 4-byte long and reinterprets its bits. For example, 0x3F800000 becomes 1.0f.
	 * Alignment and byte order therefore come from read_long.
	 */
	public float read_float() {
		return Float.intBitsToFloat(read_long());
	}

	/**
	 * Reads an 8-byte longlong and reinterprets its bits as a double, so it follows the same
	 * alignment and byte order as read_longlong.
	 */
	public double read_double() {
		return Double.longBitsToDouble(read_longlong());
	}

	public SystemException readSystemException() {
		// Utility reads from this wrapper, so its reads go through the current reader.
		return Utility.readSystemException(this);
	}

	public TypeCode read_TypeCode() {
		return reader.read_TypeCode();
	}

	public Any read_any() {
		return reader.read_any();
	}

	public Object fast_readAnyOpt() {
		return reader.fast_readAnyOpt();
	}

	public Object readAnyOpt() {
		return reader.readAnyOpt();
	}

	public org.omg.CORBA.Object read_Object() {
		return reader.read_Object();
	}

	public org.omg.CORBA.Object read_Object(Class stubClass) {
		return reader.read_Object(stubClass);
	}

	public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class streamFormatStub,
			Class expectedStub) {
		return reader.newObjRef(ior, streamFormatStub, expectedStub);
	}

	public Object read_abstract_interface() {
		// A null class leaves the target type to be worked out by the reader.
		return read_abstract_interface(null);
	}

	public Object read_abstract_interface(Class clz) {
		return reader.read_abstract_interface(clz);
	}

	public Serializable read_value() {
		return reader.read_value();
	}

	public Serializable fast_read_value() {
		return reader.fast_read_value();
	}

	public void addToValueCache(Object value) {
		reader.addToValueCache(value);
	}

	public void addToValueCache(int pos, Object value) {
		reader.addToValueCache(pos, value);
	}

	public boolean getOldSUID() {
		return reader.getOldSUID();
	}

	public boolean getPrevIsChunked() {
		return reader.getPrevIsChunked();
	}

	public int getValueIndirection() {
		return reader.getValueIndirection();
	}

	public void setValueIndirection(int indirection) {
		reader.setValueIndirection(indirection);
	}

	public String getRepositoryIDString() {
		return reader.getRepositoryIDString();
	}

	public Class getValueClass() {
		return reader.getValueClass();
	}

	public void post_fast_read_value(boolean wrappedReadObject_called) {
		reader.post_fast_read_value(wrappedReadObject_called);
	}

	public void post_fast_read_value2(boolean createdObject) {
		reader.post_fast_read_value2(createdObject);
	}

	public Object fast_read_abstract_interface() {
		// Same null-class default as read_abstract_interface.
		return fast_read_abstract_interface(null);
	}

	public Object fast_read_abstract_interface(Class clz) {
		return reader.fast_read_abstract_interface(clz);
	}

	public Serializable fast_read_value(Class clz) {
		return reader.fast_read_value(clz);
	}

	public Serializable read_value(Class clz) {
		return reader.read_value(clz);
	}

	public Serializable read_value(BoxedValueHelper helper) {
		return reader.read_value(helper);
	}

	public Serializable read_value(Serializable value) {
		return reader.read_value(value);
	}

	public Serializable read_value(String repository_id) {
		return reader.read_value(repository_id);
	}

	public void setSerializedFieldsInfo(HashMap serializedFieldsInfo) {
		reader.setSerializedFieldsInfo(serializedFieldsInfo);
	}

	public void setDeepCopyMap(IdentityHashMap h) {
		reader.setDeepCopyMap(h);
	}

	public void start_value() {
		reader.start_value();
	}

	public void end_value() {
		reader.end_value();
	}

	public CodeBase getFVDCodeBase() {
		return reader.getFVDCodeBase();
	}

	public final char read_wchar() {
		return reader.read_wchar();
	}

	public final String read_wstring() {
		return reader.read_wstring();
	}

	/** read a portion of an array of booleans **/
	public final void read_boolean_array(boolean[] value, int offset,
		int length) {
		reader.read_boolean_array(value, offset, length);
	}

	/** read a portion of an array of chars **/
	public final void read_char_array(char[] value, int offset, int length) {
		reader.read_char_array(value, offset, length);
	}

	/** read a portion of an array of wide chars **/
	public final void read_wchar_array(char[] value, int offset, int length) {
		reader.read_wchar_array(value, offset, length);
	}

	/** read a portion of an array of shorts **/
	public final void read_short_array(short[] value, int offset, int length) {
		reader.read_short_array(value, offset, length);
	}

	/** read a portion of an array of unsigned shorts **/
	public final void read_ushort_array(short[] value, int offset, int length) {
		// Same bit-preserving reuse as read_ushort, applied element by element through
		// read_short_array.
		read_short_array(value, offset, length);
	}

	/** read a portion of an array of longs **/
	public final void read_long_array(int[] value, int offset, int length) {
		reader.read_long_array(value, offset, length);
	}

	/** read a portion of an array of unsigned longs **/
	public final void read_ulong_array(int[] value, int offset, int length) {
		read_long_array(value, offset, length);
	}

	/** read a portion of an array of longlongs **/
	public final void read_longlong_array(long[] value, int offset, int length) {
		reader.read_longlong_array(value, offset, length);
	}

	/** read a portion of an array of unsigned longlongs **/
	public final void read_ulonglong_array(long[] value, int offset, int length) {
		read_longlong_array(value, offset, length);
	}

	/** read a portion of an array of floats **/
	public final void read_float_array(float[] value, int offset, int length) {
		reader.read_float_array(value, offset, length);
	}

	/** read a portion of an array of doubles **/
	public final void read_double_array(double[] value, int offset, int length) {
		reader.read_double_array(value, offset, length);
	}

	/** read a portion of an array of anys **/
	public final void read_any_array(Any[] value, int offset, int length) {
		reader.read_any_array(value, offset, length);
	}

	/**
	 * Alias for read_abstract_interface with no expected class.
	 */
	public Object read_Abstract() {
		return read_abstract_interface();
	}

	/**
	 * Alias for read_value with no expected class.
	 */
	public Serializable read_Value() {
		return read_value();
	}                     

	/**
	 * The holder variants read into seq.value as it stands: the array must already exist and hold
	 * offset + length elements, because the holder is never reallocated.
	 */
	public void read_any_array(AnySeqHolder seq, int offset, int length) {
		read_any_array(seq.value, offset, length);
	}

	public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
		read_boolean_array(seq.value, offset, length);
	}

	public void read_char_array(CharSeqHolder seq, int offset, int length) {
		read_char_array(seq.value, offset, length);
	}

	public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
		read_wchar_array(seq.value, offset, length);
	}

	public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
		read_octet_array(seq.value, offset, length);
	}

	public void read_short_array(ShortSeqHolder seq, int offset, int length) {
		read_short_array(seq.value, offset, length);
	}

	public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
		read_ushort_array(seq.value, offset, length);
	}

	public void read_long_array(LongSeqHolder seq, int offset, int length) {
		read_long_array(seq.value, offset, length);
	}

	public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
		read_ulong_array(seq.value, offset, length);
	}

	public void read_ulonglong_array(ULongLongSeqHolder seq, int offset,
			int length) {
		read_ulonglong_array(seq.value, offset, length);
	}

	public void read_longlong_array(LongLongSeqHolder seq, int offset,
			int length) {
		read_longlong_array(seq.value, offset, length);
	}

	public void read_float_array(FloatSeqHolder seq, int offset, int length) {
		read_float_array(seq.value, offset, length);
	}

	public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
		read_double_array(seq.value, offset, length);
	}

	/** closes the stream **/
	@Override
	public void close() throws IOException {
		// Closing is left entirely to the reader; the wrapper keeps no resources of its own.
		reader.close();
	}

	public long getBlockLength() {
		return reader.getBlockLength();
	}

	public void setBlockLength(long blockLength) {
		reader.setBlockLength(blockLength);
	}

	public void setIsCollocated(boolean isCollocated) {
		reader.setIsCollocated(isCollocated);
	}

	public boolean getIsCollocated() {
		return reader.getIsCollocated();
	}

	/**
	 * Reports the recorded choice rather than checking the reader's class.
	 */
	public final boolean isSchemaEnabledForStream() {
		return useSchemaForStream;
	}

	// Serializable methods
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Always fails: an FFDC record is taken and NotSerializableException is thrown, so
		// instances cannot be written with Java serialization.
		NotSerializableException e = new NotSerializableException(this.getClass().getName());
		Trc.ffdc(e, CLASS, "writeObject:1126");
		throw e;
	}

	@Override
	public String[] _truncatable_ids() {
		// The value-related overrides from here on also forward to the reader, which holds the
		// chunking and indirection state for values.
		return reader._truncatable_ids();
	}

	@Override
	public int available() throws IOException {
		return reader.available();
	}

	@Override
	public int mark() {
		return reader.mark();
	}

	@Override
	public void printBuffer() {
		reader.printBuffer();
	}

	/** reads a long **/
	@Override
	public int read_long() {
		return reader.read_long();
	}

	/** reads a longlong **/
	@Override
	public long read_longlong() {
		return reader.read_longlong();
	}

	/** reads an octet **/
	@Override
	public byte read_octet() {
		return reader.read_octet();
	}

	/** read a portion of an array of octets **/
	@Override
	public void read_octet_array(byte[] values, int offset, int length) {
		reader.read_octet_array(values, offset, length);
	}

	/** read a short **/
	@Override
	public short read_short() {
		return reader.read_short();
	}

	/** resets the stream **/
	@Override
	public void reset(int offset) {
		// Repositions the reader at the given offset; the wrapper keeps no position of its own to
		// update.
		reader.reset(offset);
	}

	@Override
	public void rewind() {
		reader.rewind();
	}

	/**
	 * These package-private accessors expose the reader's raw buffer, start, size and byte order
	 * so that code in this package can rebuild or reposition a stream.
	 */
	int getStreamOffset() {
		return reader.getStreamOffset();
	}

	void setByteBuffer(byte[] buffer) {
		reader.setByteBuffer(buffer);
	}

	byte[] getByteBuffer() {
		return reader.getByteBuffer();
	}

	void setStart(int start) {
		reader.setStart(start);
	}

	int getStart() {
		return reader.getStart();
	}

	void setSize(int size) {
		reader.setSize(size);
	}

	void setLittleEndian(boolean little_endian) {
		reader.setLittleEndian(little_endian);
	}

	protected void setOrb(org.omg.CORBA.ORB orb) {
		reader.setOrb(orb);
	}

	void setStreamOffset(int bufferOffset) {
		reader.setStreamOffset(bufferOffset);
	}

	/**
	 * Forwarded like the rest; any effect is handled by the reader.
	 */
	public void ignoreReserved() {
		reader.ignoreReserved();
	}

	public boolean wasCreatedFrom(EncoderOutputStream os) {
		return reader.wasCreatedFrom(os);
	}

	@Override
	public void setOffset(int offset) {
		reader.setOffset(offset);
	}

	/**
	 * Returns Object because the reader may yield either a value tag or an indirection; callers
	 * must check which one they received.
	 */
	public final Object readValueTagOrIndirection() {
		return reader.readValueTagOrIndirection();
	}

	public final com.ibm.rmi.io.IIOPInputStream getIOInputStream() {
		return reader.getIOInputStream();
	}

	public final void setMode(byte mode) {
		reader.setMode(mode);
	}

	public final byte getMode() {
		return reader.getMode();
	}

	public final void end_block() {
		reader.end_block();
	}

	/**
	 * Variable-length integer reads, forwarded to the reader like the fixed-width ones.
	 */
	public final int read_longInVarint() {
		return reader.read_longInVarint();
	}

	public final long read_longlongInVarint() {
		return reader.read_longlongInVarint();
	}

	/**
	 * Passes the MARSHAL exception and type code to the reader, so it can skip the fields the type
	 * code describes; a ClassNotFoundException from the reader reaches the caller unchanged.
	 */
	public final Object skipFieldsUsingTypeCode(MARSHAL ex, TypeCode tc)
			throws ClassNotFoundException {
		return reader.skipFieldsUsingTypeCode(ex, tc);
	}
	
}
