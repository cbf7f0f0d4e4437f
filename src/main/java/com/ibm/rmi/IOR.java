/*
 * An interoperable object reference (IOP::IOR): the repository type id and the tagged profiles.
 * It is read and written in CDR, turned into the "IOR:" string form (hex of a CDR encapsulation
 * of the reference) and parsed back from it. The first TAG_INTERNET_IOP profile is parsed into a
 * Profile, which answers where the object lives and which code sets, codebase and partner version
 * the server advertised. A nil reference has an empty type id and no profiles.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.GIOPHeader;
import com.ibm.rmi.util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

public class IOR implements com.ibm.CORBA.iiop.IOR {

    private static final String PREFIX = "IOR:";

    /** The object key of the bootstrap service that answers initial reference lookups. */
    private static final byte[] BOOTSTRAP_KEY = "INIT".getBytes(StandardCharsets.US_ASCII);

    private org.omg.CORBA.ORB orb;

    private String typeId = "";

    private TaggedProfile[] profiles = new TaggedProfile[0];

    /** The first IIOP profile, parsed; null when there is none. */
    private Profile iiop;

    private String stringified;

    public IOR(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    /** Parses the "IOR:" string form; anything else raises BAD_PARAM. */
    public IOR(org.omg.CORBA.ORB orb, String ior) {
        this.orb = orb;
        if (ior == null || !ior.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            throw new BAD_PARAM("not a stringified IOR: " + ior, OMGVMCID.value | 7, CompletionStatus.COMPLETED_NO);
        int n = ior.length() - PREFIX.length();
        if (n < 2 || n % 2 != 0)
            throw new BAD_PARAM("bad IOR string length", OMGVMCID.value | 9, CompletionStatus.COMPLETED_NO);
        byte[] b = new byte[n / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(ior.charAt(PREFIX.length() + 2 * i), 16);
            int lo = Character.digit(ior.charAt(PREFIX.length() + 2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new BAD_PARAM("bad hex digit in IOR string", OMGVMCID.value | 9, CompletionStatus.COMPLETED_NO);
            b[i] = (byte) (hi << 4 | lo);
        }
        try {
            read(openEncapsulation(orb, b));
        } catch (MARSHAL e) {
            BAD_PARAM bp = new BAD_PARAM("malformed IOR string: " + e.getMessage(), OMGVMCID.value | 9,
                    CompletionStatus.COMPLETED_NO);
            bp.initCause(e);
            throw bp;
        }
        stringified = ior;
    }

    /** A reference to an object of the given type reachable through one IIOP profile. */
    public IOR(org.omg.CORBA.ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.iiop = profile;
        this.profiles = new TaggedProfile[] { new TaggedProfile(TAG_INTERNET_IOP.value, profile.getProfileData()) };
    }

    /** Reads type id and tagged profiles from a CDR stream. */
    public void read(InputStream in) {
        if (orb == null)
            orb = in.orb();
        typeId = in.read_string();
        ArrayList<TaggedProfile> p = new ArrayList<>();
        for (int i = 0, n = GIOPHeader.readCount(in); i < n; i++) {
            int tag = in.read_ulong();
            p.add(new TaggedProfile(tag, GIOPHeader.readOctets(in)));
        }
        profiles = p.toArray(new TaggedProfile[0]);
        iiop = null;
        stringified = null;
        for (TaggedProfile tp : profiles) {
            if (tp.tag == TAG_INTERNET_IOP.value) {
                iiop = Profile.read(orb, tp.profile_data);
                break;
            }
        }
    }

    @Override
    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(profiles.length);
        for (TaggedProfile p : profiles) {
            out.write_ulong(p.tag);
            GIOPHeader.writeOctets(out, p.profile_data);
        }
    }

    @Override
    public String stringify() {
        if (stringified == null) {
            CDROutputStream out = newEncapsulation(orb);
            write(out);
            byte[] b = out.toByteArray();
            out.releaseBuffer();
            stringified = PREFIX + Utility.bytesToHexString(b);
        }
        return stringified;
    }

    /** A stream for a CDR encapsulation, its byte-order octet already written. */
    static CDROutputStream newEncapsulation(org.omg.CORBA.ORB orb) {
        CDROutputStream out = new EncoderOutputStream(orb);
        out.putEndian();
        return out;
    }

    /** A stream over a CDR encapsulation, its byte-order octet already read. */
    public static EncoderInputStream openEncapsulation(org.omg.CORBA.ORB orb, byte[] b) {
        EncoderInputStream in = new EncoderInputStream(orb, b, b.length);
        in.consumeEndian();
        return in;
    }

    public boolean isNil() {
        return profiles.length == 0 && typeId.isEmpty();
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    public TaggedProfile[] getTaggedProfiles() {
        return profiles;
    }

    @Override
    public Profile getProfile() {
        return iiop;
    }

    @Override
    public boolean isBootstrap() {
        return iiop != null && Arrays.equals(iiop.getObjectKeyObject().getBytes(), BOOTSTRAP_KEY);
    }

    /**
     * True when other reaches the same object: the same IIOP host, port and object key, or, for
     * references without an IIOP profile, the same profiles. Type ids may differ.
     */
    @Override
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other) {
        if (!(other instanceof IOR))
            return false;
        IOR o = (IOR) other;
        if (iiop != null || o.iiop != null)
            return iiop != null && iiop.isEquivalent(o.iiop);
        if (profiles.length != o.profiles.length)
            return false;
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i].tag != o.profiles[i].tag
                    || !Arrays.equals(profiles[i].profile_data, o.profiles[i].profile_data))
                return false;
        }
        return true;
    }

    @Override
    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return iiop == null ? null : iiop.getCodeSetComponentInfo();
    }

    @Override
    public short getPartnerExtended() {
        return iiop == null ? 0 : iiop.getPartnerExtended();
    }

    @Override
    public String getCodebase() {
        return iiop == null ? null : iiop.getCodebase();
    }

    @Override
    public String toString() {
        return stringify();
    }
}
