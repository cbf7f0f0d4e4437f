/*
 * Pieces the typed GIOP message headers share: the GIOP 1.2 TargetAddress union (object key,
 * IIOP tagged profile, or IOR with a selected profile index), the 8-octet alignment of the
 * Request and Reply bodies in GIOP 1.2, sequence lengths and octet sequences, which the
 * service contexts, IORs and profiles read the same way, and the ulongs (message size, request
 * id) read and patched in raw message bytes.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.Profile;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

public final class GIOPHeader {

    /** The most octets allocated ahead of reading them, so a bad length fails by underflow. */
    private static final int CHUNK = 65536;

    private GIOPHeader() {
    }

    /** Reads a sequence length (ulong); one above Integer.MAX_VALUE is refused. */
    public static int readCount(InputStream in) {
        int n = in.read_ulong();
        if (n < 0)
            throw new MARSHAL("sequence length " + (n & 0xFFFFFFFFL), 0, CompletionStatus.COMPLETED_NO);
        return n;
    }

    /** Reads a sequence<octet>, growing the array as octets arrive. */
    public static byte[] readOctets(InputStream in) {
        return readOctets(in, readCount(in));
    }

    /**
     * Reads n octets, growing the array as they arrive, so that a count the data cannot hold
     * fails as MARSHAL at the end of the data, not as a huge allocation.
     */
    public static byte[] readOctets(InputStream in, int n) {
        byte[] b = new byte[Math.min(n, CHUNK)];
        for (int got = 0; got < n; got = b.length) {
            if (got == b.length)
                b = java.util.Arrays.copyOf(b, (int) Math.min(n, 2L * got));
            in.read_octet_array(b, got, b.length - got);
        }
        return b;
    }

    public static void writeOctets(OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /**
     * Reads the body of a TargetAddress whose discriminator kind was just read, and returns the
     * object key it names, or null when it names none this ORB can use (a profile that is not
     * IIOP, or a profile index out of range); the server then asks the client to re-address.
     */
    static ObjectKey readTarget(InputStream in, short kind, org.omg.CORBA.ORB orb) {
        switch (kind) {
        case Message.KeyAddr:
            return new ObjectKey(readOctets(in));
        case Message.ProfileAddr: {
            int tag = in.read_ulong();
            byte[] data = readOctets(in);
            return tag == TAG_INTERNET_IOP.value ? Profile.read(orb, data).getObjectKeyObject() : null;
        }
        case Message.ReferenceAddr: {
            int index = in.read_ulong();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(in);
            TaggedProfile[] p = ior.getTaggedProfiles();
            if (index < 0 || index >= p.length || p[index].tag != TAG_INTERNET_IOP.value)
                return null;
            return Profile.read(orb, p[index].profile_data).getObjectKeyObject();
        }
        default:
            throw new MARSHAL("bad TargetAddress kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Writes a TargetAddress of the given kind: the object key or the IIOP profile of ior, or,
     * for ReferenceAddr, the reference ref (ior when null) with the index of its IIOP profile.
     */
    static void writeTarget(OutputStream out, short kind, IOR ior, IOR ref) {
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) ior.getProfile();
        switch (kind) {
        case Message.KeyAddr:
            out.write_short(kind);
            writeOctets(out, profile.getObjectKeyObject().getBytes());
            break;
        case Message.ProfileAddr:
            out.write_short(kind);
            out.write_ulong(TAG_INTERNET_IOP.value);
            writeOctets(out, profile.getProfileData());
            break;
        case Message.ReferenceAddr: {
            com.ibm.rmi.IOR r = (com.ibm.rmi.IOR) (ref != null ? ref : ior);
            TaggedProfile[] p = r.getTaggedProfiles();
            int index = 0;
            while (index < p.length && p[index].tag != TAG_INTERNET_IOP.value)
                index++;
            out.write_short(kind);
            out.write_ulong(index);
            r.write(out);
            break;
        }
        default:
            throw new BAD_PARAM("bad addressing disposition " + kind, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** The ulong at b[at] in the given byte order, as a message header holds its size. */
    public static int readLong(byte[] b, int at, boolean little) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (b[at + (little ? 3 - i : i)] & 0xFF);
        }
        return v;
    }

    /** Puts v at b[at] as a ulong in the given byte order. */
    public static void writeLong(byte[] b, int at, int v, boolean little) {
        for (int i = 0; i < 4; i++) {
            b[at + (little ? i : 3 - i)] = (byte) (v >>> (8 * i));
        }
    }

    /** Skips the padding that puts a GIOP 1.2 Request or Reply body on an 8-octet boundary. */
    static void alignBody(InputStream in) {
        if (in instanceof EncoderInputStream) {
            EncoderInputStream e = (EncoderInputStream) in;
            if (!e.isAtEnd())
                e.alignAndCheck(8, 0);
        }
    }

    /**
     * Owes the padding that puts a GIOP 1.2 Request or Reply body on an 8-octet boundary; it is
     * paid by the first body write, and dropped if the message ends without a body.
     */
    static void alignBody(EncoderOutputStream out) {
        out.setPaddingPending();
    }
}
