/*
 * Decides which wire and serialization behaviours to use with a partner ORB from its major version
 * (ver1), minor version (ver2) and runtime flag bits. Each version predicate compares ver1 against
 * the ordered major constants, and for certain majors also checks ver2. Flag predicates test
 * single bits of the flags short. This ORB's own major is chosen once by the static initializer
 * from the running Java version. pack and unpack fold a major and minor into one int and split
 * them again.
 */
package com.ibm.rmi.util;

/**
 * Utilities for comparing ORB versions when interoperating between versions.
 * 
 */
abstract public class PartnerVersionUtil {
    // The following definitions are used for ORB major values

    /** Indicates that an ORB version has not been set, or is none-valued */
    public static final short NOT_SET = -1;
    /** Indicates that no ORB version is in effect */
    static final short NONE = 0;
    /**
     * ORB11 to ORB13 are small values, while ORB13S onward sit at 0x1301 and above, so the numeric
     * order of all named majors follows release order; the >= and < tests below rely on it.
     */
    static final short ORB11 = 0xb;
    static final short ORB12 = 0xc;
    static final short ORB13 = 0xd;
    static final short ORB13S = 0x1301;
    static final short ORB131 = 0x1310;
    static final short ORB14 = 0x1400;
    static final short ORB141 = 0x1410;
    static final short ORB142 = 0x1420;
    static final short ORB50 = 0x1500;
    static final short ORB60 = 0x1600;
    static final short ORB626 = 0x1626;
    static final short ORB70 = 0x1700;
    static final short ORB727 = 0x1727;
    static final short ORB80 = 0x1800;
    /** ORB version for developer builds */
    static final short ORBDEV = 0x18ff;

    /**
     * Not final: it is assigned by the static block below.
     */
    public static short ORB_MAJOR;

    public static final short ORB_MINOR = 1;

    // The following constants are used for the ORB runtime flags

    // Mask indicating that the request contexts are cached.
    public static final short CONTEXTS_CACHED = 0x1;

    // If this bit is set, the complete header is sent in the first fragment.
    public static final short COMPLETE_HEADER_IN_FIRST_FRAGMENT = 0x2;

    // Mask indicating that the ORB is permitted to re-use the same TCP connection for callbacks.
    public static final short ALLOW_SAME_CONNECTION_FOR_CALLBACK = 0x4;

    // If this bit is set, schema use is enabled.
    public static final short IS_SCHEMA_ENABLED = 0x8;

    // If this bit is set, PackedObjects are supported.
    public static final short IS_PACKEDSUPPORT_ENABLED = 0x10;

    // If this bit is set, we will use Harmony class library
    public static final short USE_HARMONY_CLASS_LIBRARY = 0x1000;

    // The major version depends on the running Java version
    static {
        // Only an exact "1.8.0" selects 0x1800 (ORB80's value). Any other string, including one
        // with an update suffix such as "1.8.0_45", falls back to ORB727.
        if ("1.8.0".equals(System.getProperty("java.version"))) {
            ORB_MAJOR = ORB80;
        } else {
            ORB_MAJOR = ORB727;
        }
    }

    /**
     * We can use the protocol to determine whether we should skip default fields during a fragment
     * resend.
     */
    public static boolean consumeDefaultFields(short ver1, short ver2) {

        // Partners from ORB14 on return false; earlier ones, including NONE and NOT_SET, return
        // true. The minor version is not consulted.
        if (isORB14OrGreater(ver1, ver2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * We can use the protocol or orb version to determine whether we should send java chars as IDL
     * chars (schizoid chars).
     */
    public static boolean sendJavaCharAsIDLChar(short ver1, short ver2) {
        // ORB13S qualifies only below minor 4; NONE, NOT_SET and every later major return false.
        if (ver1 == ORB11 || ver1 == ORB12 || ver1 == ORB13 || (ver1 == ORB13S && ver2 < 4)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useWChar(short ver1, short ver2) {
        if (isORB131OrGreater(ver1, ver2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useOldNestingDepths(short ver1, short ver2) {
        // isIBMORB excludes NONE and NOT_SET, so an unknown partner is treated as new. For
        // example, (ORB13, 9) gives true and (ORB131, 0) gives false.
        if (isIBMORB(ver1) && !isORB131OrGreater(ver1, ver2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useOldSUID(short ver1, short ver2) {
        // Once NONE and NOT_SET are excluded, ORB11 is the only named major below ORB12, and it
        // qualifies only at minor 0 or 1.
        if (isIBMORB(ver1) && ver1 < ORB12 && ver2 < 2) {
            return true;
        }
        return false;
    }

    public static boolean useOldRepID(short ver1, short ver2) {
        if (ver1 == ORB11 && ver2 < 2) {
            return true;
        }
        return false;
    }

    // No wchar codeset for ORB11 partners below minor 2
    public static boolean noWCharCodeset(short ver1, short ver2) {
        if (ver1 == ORB11 && ver2 < 2) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useOldChar(short ver1, short ver2) {
        // Worked cases: (ORB12, any) true, (ORB13, 2) true, (ORB13, 3) false, (ORB13S, 1) true,
        // (ORB13S, 2) false.
        if ((isIBMORB(ver1) && ver1 <= ORB12) || (ver1 == ORB13 && ver2 < 3) || (ver1 == ORB13S && ver2 < 2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useStreamFormat2(short ver1, short ver2) {
        // Every major from ORB141 on qualifies at any minor. ORB14 needs minor 6 or more and
        // ORB131 minor 5 or more, so (0x1400, 5) gives false and (0x1400, 6) gives true.
        if (ver1 >= ORB141 || (ver1 == ORB14 && ver2 > 5) || (ver1 == ORB131 && ver2 > 4)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOptimisedTCVersion(short ver1, short ver2) {
        // Any major above ORB13S qualifies outright; ORB11, NONE and NOT_SET never do.
        if ((ver1 == ORB12 && ver2 >= 3) || (ver1 == ORB13 && ver2 >= 3) || (ver1 == ORB13S && ver2 >= 2) || ver1 > ORB13S) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean useOldNullTC(short ver1, short ver2) {
        // These thresholds overlap with isOptimisedTCVersion rather than mirroring it: (ORB12, 3)
        // passes both.
        if (ver1 == ORB11 || (ver1 == ORB12 && ver2 < 4) || (ver1 == ORB13 && ver2 < 3) || (ver1 == ORB13S && ver2 < 2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWrongSerializationFormat(short ver1, short ver2) {
        // ORB11 is caught at every minor; the other early majors are caught only below their
        // listed minor.
        if (ver1 == ORB11 || (ver1 == ORB12 && ver2 < 5) || (ver1 == ORB13 && ver2 < 4) || (ver1 == ORB13S && ver2 < 3)) {
            return true;
        }
        return false;
    }

    public static boolean needAnOldCalendar(short ver1, short ver2) {
        // Only the major matters: every named major before ORB131 gives true, while NONE and
        // NOT_SET give false.
        return (ver1 < ORB131 && isIBMORB(ver1));
    }

    public static boolean needOldTimeZone(short ver1) {
        return (ver1 < ORB14 && isIBMORB(ver1));
    }

    public static boolean needOldThrowable(short ver1, short ver2) {
        // Cut-offs differ per major: ORB13 and ORB13S need minor 5, and ORB131 needs minor 6, to
        // escape the old form.
        if ((isIBMORB(ver1) && ver1 <= ORB12) || (ver1 == ORB13 && ver2 < 5) || (ver1 == ORB13S && ver2 < 5) || (ver1 == ORB131 && ver2 < 6)) return true;
        return false;
    }

    public static boolean useSmartMarshaling(short ver1, short ver2) {
        // Same test as useStreamFormat2, except that ORB14 partners never qualify here.
        if (ver1 >= ORB141 || (ver1 == ORB131 && ver2 > 4)) {
            return true;
        }
        return false;
    }

    public static boolean useInheritedMethods(short ver1, short ver2) {
        // Unknown partners (NONE or NOT_SET) are treated like ORB50 and later.
        if (ver1 >= ORB50 || ver1 == NONE || ver1 == NOT_SET) return true;
        return false;
    }

    // Contexts are cached when the partner is ORB142 or later and the flag is set
    public static boolean requestContextsAreCached(short ver1, short ver2, short flags) {
        // Both conditions must hold: an older partner with the bit set still gets false.
        if (ver1 >= ORB142 && (flags & CONTEXTS_CACHED) != 0)
            return true;
        else
            return false;
    }

    /**
     * Depends on the flag alone; no version check is made.
     */
    public static boolean hasCompleteHeaderInFirstFragment(short flags) {
        // Return true if flag is set.
        if ((flags & COMPLETE_HEADER_IN_FIRST_FRAGMENT) != 0)
            return true;
        else
            return false;
    }

    // Harmony
    public static boolean useHarmonyClassLibrary(short flags) {
        if ((flags & USE_HARMONY_CLASS_LIBRARY) != 0)
            return true;
        else
            return false;
    }

    public static boolean isUseSchemaEnabled(short flags) {
        // Return true if flag is set.
        if ((flags & IS_SCHEMA_ENABLED) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /*
     * Is this an ORB we need to pay attention to? NONE and NOT_SET, are to be ignored.
     */
    public static boolean isIBMORB(short ver1) {
        // Any value other than 0 and -1, named or not, counts.
        if (ver1 == NONE || ver1 == NOT_SET) return false;
        // pay attention to everyone else.
        return true;
    }

    /**
     * The minor argument is unused in these three helpers; the comparisons are on the signed short
     * major.
     */
    protected static boolean isORB131OrGreater(short ver1, short ver2) {
        if (ver1 >= ORB131) return true;
        return false;
    }

    protected static boolean isORB13SOrGreater(short ver1, short ver2) {
        if (ver1 >= ORB13S) return true;
        return false;
    }

    protected static boolean isORB14OrGreater(short ver1, short ver2) {
        if (ver1 >= ORB14) return true;
        return false;
    }

    /** The following methods give ORB version numbers to compare against */
    public static short getORB11() {
        return ORB11;
    }

    public static short getORB12() {
        return ORB12;
    }

    /**
     * getORB13:
     * 
     * Return the constant for ORB version 13.
     */
    public static short getORB13() {
        return ORB13;
    }

    public static short getORB13S() {
        return ORB13S;
    }

    public static short getORB131() {
        return ORB131;
    }

    public static short getORB14() {
        return ORB14;
    }

    public static short getORB141() {
        return ORB141;
    }

    public static short getORB142() {
        return ORB142;
    }

    public static short getORB50() {
        return ORB50;
    }

    public static short getORB60() {
        return ORB60;
    }

    public static short getORB626() {
        return ORB626;
    }

    public static short getORB70() {
        return ORB70;
    }

    public static short getORB727() {
        return ORB727;
    }

    public static short getORB80() {
        return ORB80;
    }

    /** The following methods give this ORB's own version numbers */
    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** Packs a major and minor version into one int */
    public static int pack(short major, short minor) {
        // Masking the minor stops a negative minor from sign-extending over the major's bits. For
        // example, pack(0x1727, 1) yields 0x17270001.
        return (major << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(int combined) {
        // The unsigned shift followed by the short cast restores a negative major: packing NOT_SET
        // with minor 1 gives 0xFFFF0001, whose top half casts back to -1.
        return (short) (combined >>> 16);
    }

    public static short unpackMinor(int combined) {
        return (short) (combined & 0xffff);
    }

    /**
     * Use same connection for callbacks in the ORB.
     */
    public static boolean useSameConnectionForCallbacks(short flags) {
        return (flags & ALLOW_SAME_CONNECTION_FOR_CALLBACK) != 0;
    }

    /**
     * True for ORB60 or later, ORB50 above minor 1, and unset or non-positive versions.
     */
    public static boolean isCompliantWithIssue10336(short ver1, short ver2) {
        // Worked cases: (ORB50, 1) gives false, (ORB50, 2) gives true, and (ORB626, 0) gives true.
        return (ver1 >= ORB60 || (ver1 == ORB50 && ver2 > 1) || (ver1 <= NONE));
    }

    /**
     * Is the PackedObject feature supported by the partner.
     * 
     * @param flags
     *            the partner's runtime flags
     * @return true if the partner is ORB727 minor 1 or later and has the packed support flag set
     */
    public static boolean isPackedObjectsSupported(short ver1, short ver2, short flags) {
        // The minor test applies to every major, so (ORB80, 0) returns false even with the flag
        // set.
        return ((ver1 >= ORB727 && ver2 >= 1) && (flags & IS_PACKEDSUPPORT_ENABLED) != 0);
    }
}
