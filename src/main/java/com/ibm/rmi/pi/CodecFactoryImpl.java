/*
 * The IOP CodecFactory an ORB hands out as the initial reference "CodecFactory". It makes a
 * CodecImpl for a CDR encapsulation encoding of GIOP 1.0, 1.1 or 1.2 and refuses every other
 * encoding with UnknownEncoding.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.ORB;
import com.ibm.rmi.corba.LocalObjectImpl;

import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

public class CodecFactoryImpl extends LocalObjectImpl implements CodecFactory
{
    private static final long serialVersionUID = 0L;

    /** The ORB every codec made here encodes and decodes with. */
    private final transient ORB orb;

    public CodecFactoryImpl(ORB orb)
    {
        super(orb);
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding
    {
        if (enc == null || enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
            || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding(enc == null ? "null encoding"
                : "format " + enc.format + ", GIOP " + enc.major_version + "." + enc.minor_version);
        if (orb instanceof com.ibm.rmi.corba.ORB)
            return new CodecImpl((com.ibm.rmi.corba.ORB) orb, enc.major_version, enc.minor_version);
        return new CodecImpl(orb, enc.major_version, enc.minor_version);
    }
}
