/*
 * Builds the ORB's identifying strings and checks that the running Java level suits this ORB's
 * level. Static fields are set in textual order: first the build ID, the FULL and MAIN strings,
 * and the hex partner version drawn from PartnerVersionUtil. Next comes the static block that
 * reads java.version and java.fullversion inside privileged actions and parses the version into
 * numeric parts, and CLASS is set last. checkVersions and the two SDK comparisons depend on those
 * parsed parts, and logVersions traces them.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Reports the build and version.
 * 
 */
public class Version {

    public static final String PROJECT_NAME = "IBM Java ORB";
    /**
     * Runs before the static block and before CLASS is assigned, so getBuildId must not touch the
     * SDK fields or CLASS.
     */
    public static final String BUILD = getBuildId();
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;
    /**
     * The short major is widened and printed in hex, followed by the decimal minor; for example,
     * 0x1800 and 1 give "1800.1".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * Get the build ID for the ORB.
     * 
     * 
     * @return build ID
     */
    private static String getBuildId() {
        final String buildLevel = "orb727ifx-20131114.00 (IX90135+IX90136)";

        // A developer level is kept as is. Otherwise the level is rewritten only when this ORB
        // runs as ORB727, so with ORB_MAJOR at 0x1800 it is also returned unchanged.
        if (buildLevel.startsWith("orbdev-userlvl")) {
            // This is a developer's ORB build - report the level unchanged
        } else if (PartnerVersionUtil.ORB_MAJOR == PartnerVersionUtil.ORB727) {
            if (buildLevel.startsWith("orb80ifx")) {
                // substring(9) drops the eight characters of "orb80ifx" plus the character after
                // them before the new prefix is added.
                return "orb727ifx-" + buildLevel.substring(9, buildLevel.length());
            }
            // Use the last 11 characters of the level
            return "orb727-" + buildLevel.substring(buildLevel.length() - 11, buildLevel.length());
        }
        return buildLevel;
    }

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor()
    {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * Determines if the SDK is older than a requested level
     * 
     * @param major
     *            the requested minimum major
     * @param minor
     *            the requested minimum minor
     * @param rev
     *            the requested minimum revision
     * @return true if the SDK being run under is older than the level specified
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int rev) {
        // Compares major, then minor, then revision. For example, under 1.8.0 the call (1, 4, 0)
        // gives false, since minor 8 exceeds 4.
        return (sdkMajor < major) ||
               (sdkMajor == major && sdkMinor < minor) ||
               (sdkMajor == major && sdkMinor == minor && sdkRev < rev);
    }

    /**
     * Determines if the SDK is newer (higher) than a requested level
     * <p>
     * Note that if the SDK is exactly the same as the level passed in, it is <b>not</b> considered newer.
     * 
     * @param major
     *            the requested minimum major
     * @param minor
     *            the requested minimum minor
     * @param rev
     *            the requested minimum revision
     * @return true if the SDK being run under is newer than the level specified
     */
    public static boolean sdkVersionHigherThan(int major, int minor, int rev) {
        return (sdkMajor > major) ||
               (sdkMajor == major && sdkMinor > minor) ||
               (sdkMajor == major && sdkMinor == minor && sdkRev > rev);
    }

    /**
     * Place some trace messages describing the level of the running image.
     */
    public static void logVersions() {
        Trc.info(FULL, CLASS, "logVersions:183");
        Trc.info(CFW_VERSION, CLASS, "logVersions:185");
        Trc.info(sdkFullVersion, CLASS, "logVersions:187");
        Trc.info(
            "SDK major=", Trc.str(sdkMajor),
            ", minor=", Trc.str(sdkMinor),
            ", revision=", Trc.str(sdkRev),
            ", release=", Trc.str(sdkRel),
            CLASS,
            "logVersions:191");
    }

    /**
     * Checks if the level of the ORB being run is compatible with the level of the JVM
     */
    public static void checkVersions() {

        // An ORB at 1.4 or later needs an SDK at 1.4 or later; an older ORB needs an older SDK.

        String errorMessage = "";
        // With either value that PartnerVersionUtil's static block assigns (0x1800 or 0x1727), the
        // major is at or above ORB14, so the first branch is taken.
        short vMaj = getVersionMajor();
        short vMin = getVersionMinor();
        // The IllegalStateException is thrown only so the catch below records it through Trc.ffdc
        // and rethrows it as a CORBA INITIALIZE with COMPLETED_NO. Callers therefore see
        // INITIALIZE, never IllegalStateException.
        try {
            String unable_to_use_orb_msg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";
            if (PartnerVersionUtil.isORB14OrGreater(vMaj, vMin))
            {
                //ORB is at 1.4 or later but SDK is older
                if (sdkVersionLowerThan(1, 4, 0) == true)
                {
                    System.err.println(unable_to_use_orb_msg);
                    throw new IllegalStateException(unable_to_use_orb_msg);
                }
            } else
            {
                //ORB is older than 1.4 but SDK is 1.4 or later
                if (sdkVersionLowerThan(1, 4, 0) == false)
                {
                    System.err.println(unable_to_use_orb_msg);
                    throw new IllegalStateException(unable_to_use_orb_msg);
                }
            }
        } catch (IllegalStateException ise) {
            Trc.ffdc(ise, CLASS, "checkVersions:221");
            throw new INITIALIZE(ise.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }

    private static final String sdkFullVersion;
    private static final String sdkVersion;
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final int sdkRel;

    static {
        // Privileged actions let the property reads succeed under a security manager even when
        // less-privileged code is on the stack.
        sdkFullVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String version = System.getProperty("java.fullversion");
                if (version != null) {
                    // join a multi-line java.fullversion with the platform line separator
                    version = version.replaceAll("\r?\n", Utility.LINE_SEP);
                }
                return version;
            }
        });

        sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.version");
            }
        });

        // Requires leading digits, then up to three more digit runs, each after a non-digit run,
        // and ignores the rest. For example, "1.8.0_45" gives groups 1, 8, 0 and 45, while a value
        // not starting with a digit fails the match.
        Pattern p = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*");
        Matcher m = p.matcher(sdkVersion);
        // A failed match throws from the static block, so the class cannot initialize.
        if (!m.matches())
            throw new IllegalStateException("Unable to parse " +
                                            "java.version: '" + sdkVersion + "'" + " - expected format: " +
                                            "'major[.minor[.revision[.release]]]'");

        sdkMajor = Integer.parseInt(m.group(1));
        // Absent parts default to 0, so "1.8" parses as 1.8.0 with release 0.
        sdkMinor = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
        sdkRev = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
        sdkRel = (m.group(4) == null) ? 0 : Integer.parseInt(m.group(4));
    }


    /**
     * Declared after the static block, so it is still null during class initialization; it is only
     * read from methods that run later.
     */
    private static final String CLASS = Version.class.getName();

}
