/*
 * The version program (Version.main) and the SDK level rules it rests on.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsNameBuildAndPartnerVersion() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured in memory here; the finally block
        // restores the original stream even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Not "1.8.0", so the ORB runs as ORB727 and the build id keeps the level's last 11 chars.
        assertEquals(Version.PROJECT_NAME + " build orb727-35+IX90136) version 1727.1" + System.lineSeparator(),
                     out.toString());
    }

    @Test
    void sdkLevelComparisons() {
        // The running SDK's level as major (feature), minor (interim) and revision (update), the
        // same triple the version checks compare.
        Runtime.Version v = Runtime.version();
        int maj = v.feature(), min = v.interim(), rev = v.update();
        // On any SDK that has Runtime.Version, both 1.4.0 and 1.8.0 are below the running level.
        assertFalse(Version.sdkVersionLowerThan(1, 4, 0));
        assertTrue(Version.sdkVersionHigherThan(1, 8, 0));
        // Both comparisons are strict: the running level itself is neither lower nor higher than
        // itself.
        assertFalse(Version.sdkVersionLowerThan(maj, min, rev));
        assertFalse(Version.sdkVersionHigherThan(maj, min, rev));
        assertTrue(Version.sdkVersionLowerThan(maj, min, rev + 1));
        assertTrue(Version.sdkVersionLowerThan(maj, min + 1, 0));
        // The major number is compared first. A level one major below is lower whatever minor and
        // revision follow, and a level one major above is higher.
        assertTrue(Version.sdkVersionHigherThan(maj - 1, 99, 99));
        assertFalse(Version.sdkVersionHigherThan(maj + 1, 0, 0));
    }

    @Test
    void currentSdkSuitsThisOrb() {
        // The running SDK must pass the ORB's level check, and the logging of versions, without an
        // exception.
        assertDoesNotThrow(Version::checkVersions);
        assertDoesNotThrow(Version::logVersions);
    }
}
