/*
 * Provides a restricted ORB that builds data-only objects: TypeCodes, Anys, NVLists, named values,
 * context and exception lists, and CDR streams, each bound to this instance. Operations that need
 * connections, request dispatch, object references, value factories, plugins or transport
 * configuration throw SecurityException whatever their arguments. State shared through the class
 * is the static repository-ID table that TypeCodeImpl uses for recursive TypeCodes. Each instance
 * also owns one BufferPool serving both pool getters, a CodecFactory, the only initial reference
 * it resolves, and a channel-framework flag that can only be switched on.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.util.Interop;

import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.IOP.CodecFactory;

/**
 * ORB subclass -- some methods unimplemented
 */

public class ORBSingleton extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider, java.io.Serializable
{
    // TypeCode used as concrete base of value types that have none
    private static final TypeCodeImpl kNullTypeCode = new TypeCodeImpl(TCKind._tk_null);

    /**
     * Deserialisation returns whatever ORB.init() gives rather than the object read from the
     * stream, so no field values are restored from serialised form.
     */
    protected Object readResolve() throws java.io.ObjectStreamException
    {
        return ORB.init();
    }

    protected Object writeReplace() throws java.io.ObjectStreamException
    {
        return this;
    }

    /**
     * Whether the channel framework is used. Default is false.
     */
    private boolean useCFW = false;

    /**
     * Both overloads ignore their arguments and properties, so nothing can configure this ORB
     * through initialisation parameters.
     */
    protected void set_parameters(java.applet.Applet app, java.util.Properties props) {}
    protected void set_parameters(String[] args, java.util.Properties props) {}

    /**
     * Returns the highest GIOP minor version number supported by the ORB.
     */
    public byte getMaxGIOPMinor()
    {
        // Fixed regardless of any configuration, since the class has no setting that could
        // lower or raise it.
        return Message.HighestGIOPMinor;
    }

    /**
     * Create an OutputStream for marshalling arguments like write() etc  
     */
    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        // Gives the same kind of stream as newOutputStream(), bound to this ORB with the encoder's
        // default settings.
        return new com.ibm.rmi.iiop.EncoderOutputStream(this);
    }
    
    /**
     * Creates a TypeCode for the type represented by tcKind.
     * 
     * @param	tcKind
     * 		The kind of TypeCode to be returned.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode get_primitive_tc(TCKind tcKind)
    {
        // Delegates to a static lookup on TypeCodeImpl, so the result does not depend on which ORB
        // instance is asked.
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    /**
     * Creates a TypeCode for a struct.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * @param	members
     * 		The member names and member types of the struct type. Each element
     * 		in the array corresponds to one member of the struct.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_struct_tc(
        String                       declarationName,
        String                       localName,
        StructMember[]               members)
    {
        // Struct and exception TypeCodes share one constructor shape and differ only in the kind
        // passed; this ORB is handed in as the TypeCode's factory.
        return new TypeCodeImpl(this, TCKind._tk_struct, declarationName,
                                localName, members);
    }

    /**
     * Creates a TypeCode for a union.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * @param	discriminatorType
     * 		The discriminator type of the union type.
     * @param	unionMembers
     * 		The members of the union type. Each element in the array corresponds
     * 		to one member of the union.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_union_tc(
        String                       declarationName,
        String                       localName,
        TypeCode                     discriminatorType,
        UnionMember[]                unionMembers)
    {
        // The discriminator type is stored alongside the members, and the union's member labels
        // are read from the same array.
        return new TypeCodeImpl(this, TCKind._tk_union, declarationName,
                                localName, discriminatorType, unionMembers);
    }

    /**
     * Creates a TypeCode for an enum.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * @param	enumValues
     * 		The string representation of the enumerator values. Each element in
     * 		the array corresponds to one value of the enum type.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_enum_tc(
            String                       declarationName,
            String                       localName,
            String[]                     enumValues) {
        
        // Enumerator order in the array is kept as given, so position i in enumValues is
        // enumerator i.
        return new TypeCodeImpl(this, TCKind._tk_enum,
                                  declarationName, localName, enumValues);
    }

    /**
     * Creates a TypeCode for an alias (typedef).
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * @param	actualType
     * 		The type being aliased.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_alias_tc(
            String                       declarationName,
            String                       localName,
            TypeCode                     actualType) {

        // The alias keeps a reference to actualType rather than flattening it, so the aliased
        // TypeCode must already be built.
        return new TypeCodeImpl(this, TCKind._tk_alias, declarationName, 
                                  localName, actualType);
    }

    /**
     * Creates a TypeCode for an exception.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * @param	members
     * 		The member names and member types of the exception. Each element in
     * 		the array corresponds to one member of the exception.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_exception_tc(
            String                       declarationName,
            String                       localName,
            StructMember[]               members) {
        
        // Same argument shape as create_struct_tc; only the kind tk_except tells the two apart.
        return new TypeCodeImpl(this, TCKind._tk_except, declarationName, 
                                  localName, members);
    }

    /**
     * Creates a TypeCode for an interface.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_interface_tc(
            String                       declarationName,
            String                       localName) {
        
        // Interfaces carry only an ID and a name, with no member list.
        return new TypeCodeImpl(this, TCKind._tk_objref, declarationName, 
                                  localName);
    }

    /**
     * Creates a TypeCode for a string.
     * 
     * @param	maxLength
     * 		The maximum number of characters in the string.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_string_tc(
            int                          maxLength) {

        // String and wstring TypeCodes differ only in kind; the bound is passed through unchecked
        // here.
        return new TypeCodeImpl(this, TCKind._tk_string, maxLength);
    }

    /**
     * Creates a TypeCode for a wstring.
     * 
     * @param	maxLength
     * 		The maximum number of characters in the string.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_wstring_tc(
            int                          maxLength) {

        return new TypeCodeImpl(this, TCKind._tk_wstring, maxLength);
    }

    /**
     * Creates a TypeCode for a sequence.
     * 
     * @param	maxLength
     * 		The maximum number of elements in the sequence.
     * @param	elementType
     * 		The type of the sequence elements.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_sequence_tc(
            int                          maxLength,
            TypeCode                     elementType) {

        // The int-plus-TypeCode constructor is shared with arrays; the kind decides whether the
        // int is a maximum length or a fixed length.
        return new TypeCodeImpl(this, TCKind._tk_sequence, 
                                  maxLength, elementType);
    }

    /**
     * Creates a TypeCode for a recursive sequence.
     * 
     * @param	maxLength
     * 		Maximum number of elements.
     * @param	offset
     * 		The relative depth of the recursive reference to the enclosing
     * 		TypeCode.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_recursive_sequence_tc(int maxLength, int offset) {

	// Picks the constructor taking two ints, so the second int is read as a recursion offset
	// rather than an element type; for example create_recursive_sequence_tc(0, 1) refers to the
	// TypeCode one level out.
	return new TypeCodeImpl(this, TCKind._tk_sequence, maxLength, offset);
    }

    /**
     * Creates a TypeCode for an array.
     * 
     * @param	length
     * 		Size of array.
     * @param	elementType
     * 		The element type of the array.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_array_tc(
            int                          length,
            TypeCode                     elementType) {
        
        // Uses the same constructor as sequences, with the kind tk_array turning the int into a
        // fixed element count.
        return new TypeCodeImpl(this, TCKind._tk_array, 
                                  length, elementType);
    }

    /**
     * Creates a TypeCode for a native type.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_native_tc(String declarationName, String localName) {

	// Native types, like interfaces, are described only by ID and name.
	return new TypeCodeImpl(this, TCKind._tk_native, declarationName,localName);
    }

    /**
     * Creates a TypeCode for an abstract interface type.
     * 
     * @param	declarationName
     * 		The repository declaration name of the type.
     * @param	localName
     * 		The local name of the type.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_abstract_interface_tc(
            String                       declarationName,
            String                       localName) {
        
        // Same two-string shape as create_interface_tc, differing only in kind
        // tk_abstract_interface.
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, 
                                  declarationName, localName);
    }

    /**
     * Creates a TypeCode for a fixed type.
     * 
     * @param	digits
     * 		Total number of significant decimal digits.
     * @param	scale
     * 		The number of decimal places to be used.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_fixed_tc(
            short                        digits,
            short                        scale) {
        
        // Digits and scale are passed as shorts unchanged; no range check is made here.
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    /**
     * Creates a TypeCode for a value type.
     * 
     * @param	repositoryID
     * 		The repository ID of the type.
     * @param	name
     * 		The local name of the type.
     * @param	type_modifier
     * 		Either VM_NONE, VM_TRUNCATABLE, or VM_CUSTOM.
     * @param	concrete_base
     * 		The TypeCode for the concrete base value type, or null if the value
     * 		type does not have a concrete base value type.
     * @param	members
     * 		The value type's members.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_value_tc(
            String                       repositoryID,
            String                       name,
            short                        type_modifier,
            TypeCode                     concrete_base,
            ValueMember[]                members) {

        // Replaces a missing base with the shared kNullTypeCode so the value TypeCode never holds
        // null; for example create_value_tc(id, "V", VM_NONE, null, members) stores kNullTypeCode
        // as its base.
        if (concrete_base == null)
            concrete_base = kNullTypeCode;
        return new TypeCodeImpl(this, TCKind._tk_value, repositoryID, name, 
                                  type_modifier, concrete_base, members);
    }

    /**
     * Creates a TypeCode for a recursive type.
     * 
     * @param	id
     * 		The repository ID of the recursive type definition.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_recursive_tc(String id) {

	// The placeholder carries only the repository ID; the table filled by setTypeCode and read by
	// getTypeCode is what TypeCodeImpl uses to resolve recursive TypeCodes.
	return new TypeCodeImpl(this, id);
    }

    /**
     * Creates a TypeCode for a value box.
     * 
     * @param	repositoryID
     * 		The repository ID of the type.
     * @param	name
     * 		The local name of the type.
     * @param	boxed_type
     * 		The type of the value that has been boxed.
     * 
     * @return	The requested TypeCode.
     */
    public TypeCode create_value_box_tc(
            String                       repositoryID,
            String                       name,
            TypeCode                     boxed_type) {

        // The boxed type is stored as given, with no kind check on it.
        return new TypeCodeImpl(this, TCKind._tk_value_box, 
                                  repositoryID, name, boxed_type);
    }


    /**
     * Create an empty CORBA.Any value
     *
     * @return AnyImpl Newly created empty Any 
     */
    public Any create_any() {
	// The Any starts empty and is bound to this ORB for its later marshalling.
	return new AnyImpl(this);
    }

    // TypeCodeImpl table, created with the class so that concurrent first registrations share it
    private static Hashtable typeCodeMap = new Hashtable(64);

    /**
     * Adds a TypeCodeImpl to the table that is used by the TypeCodeImpl for 
     * recursive TypeCodes.
     *
     * @param	repID	Repository id of this Type
     * @param	tc	TypeCodeImpl for which the repository ID is being set.
     */
    public void setTypeCode(String repID, TypeCodeImpl tc)
    {
        // The table is static, so every ORBSingleton instance shares it.
        if (typeCodeMap == null)
            typeCodeMap = new Hashtable(64);
        
        // A second registration under the same repository ID replaces the first; Hashtable rejects
        // a null ID or TypeCode with NullPointerException.
        typeCodeMap.put(repID, tc);
    }

    /**
     * Get a TypeCodeImpl in the table that is used by the TypeCodeImpl for 
     * recursive TypeCode
     */
    public TypeCodeImpl getTypeCode(String repID)
    {
        // Before any setTypeCode call, every lookup answers null, the same as for an unknown ID.
        if (null==typeCodeMap)
            return null;
        
        return (TypeCodeImpl) typeCodeMap.get(repID);
    }

    public String[] list_initial_services()
    {
        // Reports no initial services at all.
        return new String[0];
    }

    public org.omg.CORBA.Object resolve_initial_references(String object_name) throws org.omg.CORBA.ORBPackage.InvalidName
    {
        // Only the exact, case-sensitive name CodecFactory resolves; every other name raises
        // InvalidName, and a null name fails on equals.
        if (object_name.equals("CodecFactory"))
        {
            return codec_factory;
        }
        else throw new org.omg.CORBA.ORBPackage.InvalidName("ORBSingleton: resolve_initial_references not implemented");
    }

    /**
     * One codec factory per instance, created with the instance and bound to it, so repeated
     * lookups return the same object.
     */
    private transient CodecFactory codec_factory = new com.ibm.rmi.pi.CodecFactoryImpl(this);

    /**
     * {@inheritDoc}
     * 
     * @see org.omg.CORBA.ORB#create_list(int)
     */
	public NVList create_list(int count) {
		// The count is passed to the list as its initial size; the list is bound to this ORB.
		return new NVListImpl(this, count);
	}

    public NVList create_operation_list(org.omg.CORBA.Object oper) {

		throw new NO_IMPLEMENT("ORBSingleton: create_operation_list not implemented", 
				1229125925, CompletionStatus.COMPLETED_NO);
    }


    public  org.omg.CORBA.NamedValue
    create_named_value(String name, Any value, int flags) {

        // The named value keeps the given name, Any and flags and is bound to this ORB.
        return new NamedValueImpl(this, name, value, flags);
    }


    public  org.omg.CORBA.ExceptionList create_exception_list() {

        // Unlike the other helper objects here, the exception list and the environment are created
        // without a reference to this ORB.
        return new ExceptionListImpl();
    }


    public org.omg.CORBA.ContextList create_context_list() {

        return new ContextListImpl(this);
    }


    public org.omg.CORBA.Context
    get_default_context() {
		throw new NO_IMPLEMENT("ORBSingleton: get_default_context not implemented", 
				1229125927, CompletionStatus.COMPLETED_NO);
    }


    public org.omg.CORBA.Environment create_environment() {

        return new EnvironmentImpl();
    }

    public org.omg.CORBA.Current get_current() {

		throw new NO_IMPLEMENT("ORBSingleton: get_current not implemented", 
				1229125923, CompletionStatus.COMPLETED_NO);
    }

    public void
    send_multiple_requests_oneway(org.omg.CORBA.Request[] req)
    {
        // This and each following method that throws SecurityException refuses the operation
        // outright, whatever the arguments, so batched and deferred requests are unavailable.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    send_multiple_requests_deferred(org.omg.CORBA.Request[] req)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public boolean
    poll_next_response()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public org.omg.CORBA.Request
    get_next_response()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public String
    object_to_string(org.omg.CORBA.Object object)
    {
        // Object references can be neither turned into strings nor read back from them through
        // this ORB.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public org.omg.CORBA.Object
    string_to_object(String str)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


   public java.rmi.Remote
    string_to_remote(String str)

	throws java.rmi.RemoteException

    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    connect(org.omg.CORBA.Object obj)
    {
        // Objects cannot be connected to or disconnected from this ORB.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    disconnect(org.omg.CORBA.Object obj)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    run()
    {
        // The run, shutdown and work-polling lifecycle methods all refuse, since this ORB has no
        // event loop to drive.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    shutdown(boolean wait_for_completion)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public boolean
    work_pending()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public void
    perform_work()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

	public ValueFactory register_value_factory(String id, ValueFactory factory)
    {
        // Value factories can be neither registered, removed nor looked up here.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


	public void unregister_value_factory(String id)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    public ValueFactory lookup_value_factory(String id)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public ClientGIOP getClientGIOP()
    {
        // Client and server GIOP access, subcontract lookup and subcontract registration all
        // refuse.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public ServerGIOP getServerGIOP()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public SubcontractRegistry getSubcontractRegistry()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public boolean registerServerSubcontract(String classname, int id,
                        int serverid)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public CDRInputStream newInputStream()
    {
        // Each call allocates a fresh 1024-byte buffer and passes 1024 as the size, so buffer
        // length and size agree.
        return new EncoderInputStream(this, new byte[1024], 1024);
    }


    public CDRInputStream newInputStream(byte[] buf, int size)
    {
        // Uses the caller's buffer and size as given; the remaining overloads likewise forward
        // marker, encoding and exception flags unchanged to the encoder.
        return new EncoderInputStream(this, buf, size);
    }

    public CDRInputStream newInputStream(byte[] buf, int size, int readerMark, int encoding)
    {
        return new EncoderInputStream(this, buf, size, readerMark, encoding);
    }

    public CDRInputStream newInputStream(byte[] buf, int size, boolean throwException)
    {
        return new EncoderInputStream(this, buf, size, throwException);
    }

    public CDRInputStream newInputStream(byte[] buf, int size, boolean throwException,
                                         int readerFlag, int encoding)
    {
        return new EncoderInputStream(this, buf, size, throwException, readerFlag, encoding);
    }

    public CDROutputStream newOutputStream()
    {
        // Default-sized output stream bound to this ORB; the two-argument overload forwards size
        // and encoding unchanged.
        return new EncoderOutputStream(this);
    }

    public CDROutputStream newOutputStream(int size, int encoding)
    {
        return new EncoderOutputStream(this, size, encoding);
    }

   public int getTransientServerId()
    {
        // Configuration getters for ports, hosts, character encodings, code sets, partner context,
        // codebase servant and fragment size all refuse.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public int getORBInitialPort()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public String getORBInitialHost()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public String getORBServerHost()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public int getCharEncoding()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public int getWCharEncoding()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public int getWCharDefault()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    protected ServiceContext getPartnerServiceCtx()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion version)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public int getFragmentSize()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    /**
     * One pool per instance, created with it and never replaced.
     */
    private transient BufferPool bufferPool = new BufferPool();

    /**
     * Returns this singleton's own BufferPool.
     */
    public BufferPool getBufferPool()
    {
        // Both pool getters return this same object, so large-data requests share the ordinary
        // pool.
        return bufferPool;
    }

    /**
     * Returns the same BufferPool as getBufferPool().
     */
    public BufferPool getLargeDataBufferPool()
    {
        return bufferPool;
    }

    public Plugin getPlugin(String className)
    {
        // Plugin and interceptor lookups refuse whichever overload is called.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public Plugin[] getPlugins(String className)
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public Plugin[] getPlugins()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors()
    {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }


    protected Interop initializeInteropObject() {
        // Always returns the constant NO_IBM_ORB rather than deriving an interop setting.
        return Interop.NO_IBM_ORB;
    }

    public TransportInterface getTransport() {
        // Transport access and transport mode setting both refuse.
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }

    protected void setTransportMode() {
        throw new java.lang.SecurityException("ORBSingleton: access denied");
    }
    
    /**
     * ORB method to read the flag.
     */
    public boolean useChannelFramework() {
        // False until setToUseChannelFramework is called; nothing in this class sets it back to
        // false.
        return useCFW;
    }
    
    /**
     * Turns on use of the channel framework.
     */
    public void setToUseChannelFramework() {
        // One-way switch: later calls leave the flag true, and there is no matching method to
        // clear it.
        this.useCFW = true;
    }

}
