/*
 * Marshals Object arrays on the IIOP encoder streams. write emits a varint element count and then
 * one entry per element, and read turns that back into a new or caller-supplied Object[]. Each
 * entry starts with an octet marking it as null, a value type, an abstract interface or any other
 * object, which is written through fast_writeAnyOpt. When the fast path for a value or an abstract
 * interface reports that it is pending, the IIOP stream's object loop finishes the element, and
 * chunking or indirection state is saved before the loop and handed back after it. One shared
 * instance does all the work.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.io.Serializable;

public class ObjectArraySerializer extends ArraySerializer {
    private static String CLASS = ObjectArraySerializer.class.getName();

    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static ObjectArraySerializer instance = new ObjectArraySerializer();

    private ObjectArraySerializer() {
        // vTag is inherited from ArraySerializer and is set once here for the shared instance.
        vTag = 0xFFFFFF82;
    }

    public static ObjectArraySerializer getInstance() {
        return instance;
    }

    /**
     * Write a array of Objects to the stream.
     */
    @Override
    public Object write(EncoderOutputStream eos,
            Object val,
            ObjectStreamClass desc)
            throws IOException {
        // The cast throws ClassCastException for primitive arrays, but because arrays are
        // covariant any reference array, such as String[], is accepted.
        Object[] array = (Object[]) val;
        int cnt = array.length;

        // The length of the array.
        eos.write_longInVarint(cnt);

        // Write each array element.
        for (int i = 0; i < cnt; i++) {
            Object obj = array[i];
            if (obj == null) // Write null marker for null objects.
            {
                eos.write_octet((byte) 0x71);
            } else {
                // The desc parameter describes the array, so it is replaced for each element by a
                // lookup on that element's runtime class; mixed element types each get their own
                // descriptor.
                desc = ObjectStreamClass.lookup(obj.getClass());
                // Checks run in a fixed order: value type first, then abstract interface, and only
                // otherwise the plain CORBA object path.
                if (!desc.isValueType(eos)) {
                    if (desc.isAbstractInterface(eos))
                    {
                        // Marshal object expected by CORBA spec.
                        eos.write_octet((byte) 0x6f);

                        // PENDING_WRITE means the fast path did not finish the object; the loop
                        // completes it, and the chunking flag is captured first so
                        // postFastWriteVal can restore it afterwards.
                        if (eos.fast_write_abstract_interface(obj) == EncoderOutputStream.PENDING_WRITE) {
                            boolean savePrevMustChunk;
                            IIOPOutputStream iiop;
                            iiop = this.getIIOPOutputStream(eos);
                            iiop.addRecursionBreak();
                            savePrevMustChunk = eos.getPrevMustChunk();

                            iiop.simpleWriteObjectLoop(eos.getCurrentObject());

                            // Indicate the end of the indirection
                            eos.postFastWriteVal(savePrevMustChunk);
                        }
                    } else // regular CORBA object
                    {
                        // read takes one marker octet before every element, so this one has its
                        // own, apart from the null, value and abstract-interface markers.
                        eos.write_octet((byte) 0x70);
                        eos.fast_writeAnyOpt(obj);
                    }
                } else {
                    // Marshal value expected by CORBA spec.
                    eos.write_octet((byte) 0x6e);

                    // Same pending-write fallback as the abstract-interface branch, applied to a
                    // value type.
                    if (eos.fastWriteVal((Serializable) obj) == EncoderOutputStream.PENDING_WRITE) {
                        boolean savePrevMustChunk;
                        IIOPOutputStream iiop;
                        iiop = this.getIIOPOutputStream(eos);
                        iiop.addRecursionBreak();
                        savePrevMustChunk = eos.getPrevMustChunk();

                        iiop.simpleWriteObjectLoop(eos.getCurrentObject());

                        // Indicate the end of the indirection
                        eos.postFastWriteVal(savePrevMustChunk);
                    }
                }
            }
        }

        // Always returns null; the caller gets nothing back from writing.
        return null;
    }

    /**
     * Read from the stream into the Object instance.
     */
    @Override
    public Object read(EncoderInputStream eis,
            Object array,
            ObjectStreamClass desc)
            throws IOException {
        int cnt = eis.read_longInVarint();

        // A negative count is rejected before any allocation; a positive count is used as given.
        if (cnt < 0) {
            throw new IOException("Invalid array length: " + cnt);
        }

        // A new array is registered in the value cache before any element is read, so an element
        // that refers back to the array during decoding can find it.
        if (array == null) {
            array = new Object[cnt];
            eis.addToValueCache(array);
        }

        try {
            Object[] objArray = (Object[]) array;

            for (int i = 0; i < cnt; i++) {
                byte tag = eis.read_octet();
                // The three marker octets match the ones write emits for null, value and
                // abstract-interface elements.
                if (tag == 0x71) {
                    objArray[i] = null;
                } else if (tag == 0x6e) {
                    // Marshalled value as per CORBA spec.
                    Object obj = eis.fast_read_value();
                    // PENDING_READ means the fast read could not finish; the chunking flag and
                    // value indirection are saved before the object loop so doPostReadProcessing
                    // can restore them.
                    if (obj == DataValueReader.PENDING_READ) {
                        IIOPInputStream iiop;
                        boolean savePrevIsChunked;
                        int saveIndirectionTag;

                        iiop = this.getIIOPInputStream(eis);
                        savePrevIsChunked = eis.getPrevIsChunked();
                        saveIndirectionTag = eis.getValueIndirection();
                        iiop.addRecursionBreak();

                        obj = iiop.simpleReadObjectLoop(obj);

                        // Indicate the end of the indirection
                        obj = iiop.doPostReadProcessing(obj,
                                savePrevIsChunked,
                                saveIndirectionTag);
                    }

                    objArray[i] = obj;
                } else if (tag == 0x6f) { // Marshalled abstract interface
                    Object corbaObj = eis.fast_read_abstract_interface();

                    // Same pending-read fallback as the value branch, applied to an abstract
                    // interface.
                    if (corbaObj == DataValueReader.PENDING_READ) {
                        IIOPInputStream iiop;
                        boolean savePrevIsChunked;
                        int saveIndirectionTag;

                        iiop = this.getIIOPInputStream(eis);
                        savePrevIsChunked = eis.getPrevIsChunked();
                        saveIndirectionTag = eis.getValueIndirection();
                        iiop.addRecursionBreak();

                        corbaObj = iiop.simpleReadObjectLoop(corbaObj);

                        // Indicate the end of the indirection
                        corbaObj = iiop.doPostReadProcessing(corbaObj,
                                savePrevIsChunked,
                                saveIndirectionTag);
                    }

                    objArray[i] = corbaObj;
                } else // regular CORBA object?
                {
                    // Any octet other than the three markers selects fast_readAnyOpt for this
                    // element.
                    objArray[i] = eis.fast_readAnyOpt();
                }
            }
        } catch (ClassNotFoundException cnfe) {
            // ClassNotFoundException is rethrown as an IOException that keeps the original as its
            // cause, to match the declared throws clause.
            IOException e = new IOException(cnfe.getMessage());
            e.initCause(cnfe);
            throw e;
        }

        // Returns the same reference whether the array was created here or passed in.
        return array;
    }
}
