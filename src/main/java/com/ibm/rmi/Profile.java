/*
 * An IIOP profile (TAG_INTERNET_IOP): the body of the profile is a CDR encapsulation of
 * IIOP::ProfileBody, that is the IIOP version, host, port, object key and, from IIOP 1.1 on, a
 * sequence of tagged components. A profile read off the wire keeps its original octets, so it is
 * sent on unchanged. The components this ORB reads are TAG_CODE_SETS, TAG_JAVA_CODEBASE and the
 * partner version component, which has the id of the partner version service context and the
 * same body (ushort extended flags, ulong packed version). A profile may be pinned to the
 * connection it arrived on, so calls on it go back over that connection.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.GIOPHeader;

import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;

public class Profile implements com.ibm.CORBA.iiop.Profile {

    /** Tag of the component that carries the partner ORB version. */
    public static final int TAG_PARTNER_VERSION = 0x49424D12;

    private final org.omg.CORBA.ORB orb;

    private final byte major;

    private final byte minor;

    private final String host;

    private final int port;

    private final ObjectKey key;

    private final TaggedComponent[] components;

    /** The profile_data octets: as received, or built on first use. */
    private byte[] data;

    private Connection connection;

    /** An IIOP 1.2 profile with no components. */
    public Profile(org.omg.CORBA.ORB orb, String host, int port, ObjectKey key) {
        this(orb, (byte) 1, (byte) 2, host, port, key, null);
    }

    public Profile(org.omg.CORBA.ORB orb, byte major, byte minor, String host, int port, ObjectKey key,
            TaggedComponent[] components) {
        this.orb = orb;
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
        this.components = components == null ? new TaggedComponent[0] : components;
    }

    /** Parses the profile_data of a TAG_INTERNET_IOP profile. */
    public static Profile read(org.omg.CORBA.ORB orb, byte[] profileData) {
        EncoderInputStream in = IOR.openEncapsulation(orb, profileData);
        byte major = in.read_octet();
        byte minor = in.read_octet();
        if (major != 1)
            throw new MARSHAL("IIOP profile version " + major + "." + minor, 0, CompletionStatus.COMPLETED_NO);
        String host = in.read_string();
        int port = in.read_ushort() & 0xFFFF;
        ObjectKey key = new ObjectKey(GIOPHeader.readOctets(in));
        ArrayList<TaggedComponent> comps = new ArrayList<>();
        for (int i = 0, n = minor >= 1 ? GIOPHeader.readCount(in) : 0; i < n; i++) {
            int tag = in.read_ulong();
            comps.add(new TaggedComponent(tag, GIOPHeader.readOctets(in)));
        }
        Profile p = new Profile(orb, major, minor, host, port, key, comps.toArray(new TaggedComponent[0]));
        p.data = profileData;
        return p;
    }

    /** The profile_data octets: an encapsulation of the ProfileBody. */
    public byte[] getProfileData() {
        if (data == null) {
            CDROutputStream out = IOR.newEncapsulation(orb);
            out.write_octet(major);
            out.write_octet(minor);
            out.write_string(host);
            out.write_ushort((short) port);
            GIOPHeader.writeOctets(out, key.getBytes());
            if (minor >= 1) {
                out.write_ulong(components.length);
                for (TaggedComponent c : components) {
                    out.write_ulong(c.tag);
                    GIOPHeader.writeOctets(out, c.component_data);
                }
            }
            data = out.toByteArray();
            out.releaseBuffer();
        }
        return data;
    }

    /** The profile's tagged components, in order. */
    public TaggedComponent[] getComponents() {
        return components.clone();
    }

    /** A stream over the first component with the given tag, or null. */
    private EncoderInputStream componentStream(int tag) {
        for (TaggedComponent c : components) {
            if (c.tag == tag)
                return IOR.openEncapsulation(orb, c.component_data);
        }
        return null;
    }

    /** The code sets the server supports (TAG_CODE_SETS), or null when the profile has none. */
    public CodeSetComponentInfo getCodeSetComponentInfo() {
        EncoderInputStream in = componentStream(TAG_CODE_SETS.value);
        if (in == null)
            return null;
        CodeSetComponentInfo info = new CodeSetComponentInfo();
        info.read(in);
        return info;
    }

    /** The codebase URL(s) of TAG_JAVA_CODEBASE, or null. */
    public String getCodebase() {
        EncoderInputStream in = componentStream(TAG_JAVA_CODEBASE.value);
        return in == null ? null : in.read_string();
    }

    /** The extended flags of the partner version component, 0 when absent. */
    public short getPartnerExtended() {
        EncoderInputStream in = componentStream(TAG_PARTNER_VERSION);
        return in == null ? 0 : in.read_short();
    }

    /** True when other names the same host, port and object key. */
    public boolean isEquivalent(Profile other) {
        return other != null && port == other.port && host.equalsIgnoreCase(other.host) && key.equals(other.key);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public ObjectKey getObjectKeyObject() {
        return key;
    }

    @Override
    public byte getGIOPMajor() {
        return major;
    }

    @Override
    public byte getGIOPMinor() {
        return minor;
    }

    /** Pins calls on this profile to the given connection; null clears it. */
    public void setConnection(Connection c) {
        connection = c;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "IIOP " + major + "." + minor + " " + host + ":" + port + " " + key;
    }
}
