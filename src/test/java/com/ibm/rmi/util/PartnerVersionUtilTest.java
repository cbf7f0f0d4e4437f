/*
 * The partner-version rules of PartnerVersionUtil, checked on the worked cases its comments give.
 */
package com.ibm.rmi.util;

import static com.ibm.rmi.util.PartnerVersionUtil.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartnerVersionUtilTest {

    private static short s(int v) {
        // Casts the minor argument to short so cases read s(3) instead of (short) 3.
        return (short) v;
    }

    @Test
    void ownMajorFollowsJavaVersion() {
        // The expected major depends on the running java.version: only the exact string "1.8.0"
        // gives ORB80, any other gives ORB727.
        assertEquals("1.8.0".equals(System.getProperty("java.version")) ? ORB80 : ORB727, getORB_MAJOR());
        assertEquals(1, getORB_MINOR());
    }

    @Test
    void unknownPartners() {
        // NONE and NOT_SET count as not this ORB; any other major does, even 0x1234, which matches
        // no named constant.
        assertFalse(isIBMORB(NONE));
        assertFalse(isIBMORB(NOT_SET));
        assertTrue(isIBMORB(s(0x1234)));
        // For an unknown partner the rules pick: consume default fields, use inherited methods,
        // count as compliant with issue 10336, and neither old nesting depths nor the old
        // calendar.
        assertTrue(consumeDefaultFields(NONE, s(0)));
        assertTrue(consumeDefaultFields(NOT_SET, s(0)));
        assertFalse(consumeDefaultFields(ORB14, s(0)));
        assertFalse(useOldNestingDepths(NOT_SET, s(0)));
        assertFalse(needAnOldCalendar(NONE, s(0)));
        assertTrue(useInheritedMethods(NONE, s(0)));
        assertTrue(useInheritedMethods(NOT_SET, s(0)));
        assertFalse(useInheritedMethods(ORB142, s(9)));
        assertTrue(isCompliantWithIssue10336(NOT_SET, s(0)));
    }

    @Test
    void charAndStringRules() {
        // Minor thresholds apply within one major: ORB13S sends a Java char as an IDL char up to
        // minor 3 but not at 4.
        assertTrue(sendJavaCharAsIDLChar(ORB13S, s(3)));
        assertFalse(sendJavaCharAsIDLChar(ORB13S, s(4)));
        assertFalse(sendJavaCharAsIDLChar(NONE, s(0)));
        // useOldChar holds for ORB12 at any minor, for ORB13 below minor 3, and for ORB13S below
        // minor 2.
        assertTrue(useOldChar(ORB12, s(99)));
        assertTrue(useOldChar(ORB13, s(2)));
        assertFalse(useOldChar(ORB13, s(3)));
        assertTrue(useOldChar(ORB13S, s(1)));
        assertFalse(useOldChar(ORB13S, s(2)));
        // useOldSUID holds for ORB11 only at minor 1 here; useOldRepID holds for ORB11 but not for
        // ORB12.
        assertTrue(useOldSUID(ORB11, s(1)));
        assertFalse(useOldSUID(ORB11, s(2)));
        assertTrue(useOldRepID(ORB11, s(0)));
        assertFalse(useOldRepID(ORB12, s(0)));
    }

    @Test
    void nestingAndStreamFormatRules() {
        assertTrue(useOldNestingDepths(ORB13, s(9)));
        assertFalse(useOldNestingDepths(ORB131, s(0)));
        // useStreamFormat2 starts at minor 6 for ORB14 and at minor 5 for ORB131; ORB141 uses it
        // even at minor 0.
        assertFalse(useStreamFormat2(ORB14, s(5)));
        assertTrue(useStreamFormat2(ORB14, s(6)));
        assertFalse(useStreamFormat2(ORB131, s(4)));
        assertTrue(useStreamFormat2(ORB131, s(5)));
        assertTrue(useStreamFormat2(ORB141, s(0)));
        assertFalse(useSmartMarshaling(ORB14, s(9)));
        assertTrue(useSmartMarshaling(ORB131, s(5)));
    }

    @Test
    void typeCodeAndSerializationRules() {
        // For ORB12 at minor 3, both the optimised TypeCode rule and the old null TypeCode rule
        // hold.
        assertTrue(isOptimisedTCVersion(ORB12, s(3)));
        assertTrue(useOldNullTC(ORB12, s(3)));
        assertTrue(isOptimisedTCVersion(ORB14, s(0)));
        assertFalse(isOptimisedTCVersion(ORB11, s(9)));
        assertFalse(isOptimisedTCVersion(NOT_SET, s(9)));
        assertTrue(isWrongSerializationFormat(ORB11, s(99)));
        assertFalse(isWrongSerializationFormat(ORB12, s(5)));
        assertTrue(needAnOldCalendar(ORB13S, s(0)));
        assertFalse(needAnOldCalendar(ORB131, s(0)));
        // needOldThrowable holds for ORB13 at minor 4 and for ORB131 up to minor 5, but not for
        // ORB13S at minor 5 or ORB131 at minor 6.
        assertTrue(needOldThrowable(ORB13, s(4)));
        assertFalse(needOldThrowable(ORB13S, s(5)));
        assertTrue(needOldThrowable(ORB131, s(5)));
        assertFalse(needOldThrowable(ORB131, s(6)));
        // ORB50 counts as compliant with issue 10336 from minor 2; ORB626 counts at minor 0.
        assertFalse(isCompliantWithIssue10336(ORB50, s(1)));
        assertTrue(isCompliantWithIssue10336(ORB50, s(2)));
        assertTrue(isCompliantWithIssue10336(ORB626, s(0)));
    }

    @Test
    void flagRules() {
        // Cached request contexts need both a late enough partner and the flag: ORB141 with the
        // flag is false, ORB142 with it is true.
        assertFalse(requestContextsAreCached(ORB141, s(9), CONTEXTS_CACHED));
        assertTrue(requestContextsAreCached(ORB142, s(0), CONTEXTS_CACHED));
        assertFalse(requestContextsAreCached(ORB80, s(0), s(0)));
        assertTrue(hasCompleteHeaderInFirstFragment(COMPLETE_HEADER_IN_FIRST_FRAGMENT));
        assertTrue(useSameConnectionForCallbacks(ALLOW_SAME_CONNECTION_FOR_CALLBACK));
        assertTrue(isUseSchemaEnabled(IS_SCHEMA_ENABLED));
        // A flags value of 0x17 does not carry IS_SCHEMA_ENABLED.
        assertFalse(isUseSchemaEnabled(s(0x17)));
        // Packed objects need ORB727 together with the flag: ORB80 with the flag, or ORB727
        // without it, gives false.
        assertFalse(isPackedObjectsSupported(ORB80, s(0), IS_PACKEDSUPPORT_ENABLED));
        assertTrue(isPackedObjectsSupported(ORB727, s(1), IS_PACKEDSUPPORT_ENABLED));
        assertFalse(isPackedObjectsSupported(ORB727, s(1), s(0)));
    }

    @Test
    void packAndUnpack() {
        // pack puts the major in the high 16 bits and the minor in the low 16, so ORB727 with
        // minor 1 packs to 0x17270001.
        assertEquals(0x17270001, pack(ORB727, s(1)));
        int packed = pack(NOT_SET, s(1));
        // NOT_SET fills the high half with 0xFFFF and unpacks back to NOT_SET.
        assertEquals(0xFFFF0001, packed);
        assertEquals(NOT_SET, unpackMajor(packed));
        assertEquals(1, unpackMinor(packed));
        // A negative minor of -2 round-trips and leaves the major unchanged when unpacked.
        assertEquals(s(-2), unpackMinor(pack(ORB80, s(-2))));
        assertEquals(ORB80, unpackMajor(pack(ORB80, s(-2))));
    }
}
