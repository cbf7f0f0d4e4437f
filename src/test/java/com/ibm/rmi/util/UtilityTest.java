/*
 * The system exception body of a SYSTEM_EXCEPTION reply (repository id, minor, completion status)
 * as Utility writes and reads it over the ORB's CDR streams, and the hex text of bytes.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

class UtilityTest {

    /**
     * Created once in init and shared by every test; each test makes its own stream from it, so no
     * buffer state passes between tests.
     */
    private static ORB orb;

    @BeforeAll
    static void init() {
        Properties p = new Properties();
        // Names the ORB class that ORB.init instantiates; the CDR output and input streams used
        // below come from that ORB.
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = ORB.init(new String[0], p);
    }

    @Test
    void systemExceptionWireForm() {
        // Two exceptions go into one stream back to back, so each read below must consume exactly
        // what Utility wrote: the repository id as a string, then the minor and the completion
        // status, each as a ulong.
        OutputStream os = orb.create_output_stream();
        Utility.writeSystemException(new BAD_PARAM("text is not sent", 5, CompletionStatus.COMPLETED_MAYBE), os);
        Utility.writeSystemException(new SystemException("", 3, CompletionStatus.COMPLETED_NO) { }, os);
        InputStream in = os.create_input_stream();
        assertEquals("IDL:omg.org/CORBA/BAD_PARAM:1.0", in.read_string());
        assertEquals(5, in.read_ulong());
        assertEquals(CompletionStatus._COMPLETED_MAYBE, in.read_ulong());
        // This id is read right after the first completion status, so the BAD_PARAM message text
        // was not written. The anonymous subclass, which has no standard repository id, went out
        // under the UNKNOWN id.
        assertEquals("IDL:omg.org/CORBA/UNKNOWN:1.0", in.read_string());
    }

    @Test
    void systemExceptionsReadBack() {
        OutputStream os = orb.create_output_stream();
        // Written through Utility, so the first read checks a round trip of the exact class, minor
        // and status.
        Utility.writeSystemException(new TRANSIENT("", 0x4f4d0001, CompletionStatus.COMPLETED_NO), os);
        // Three hand-written bodies follow. The first has an id that names no known exception. The
        // second has an id that names no system exception. The third has a completion status of 3,
        // past the highest defined value of 2 (COMPLETED_MAYBE).
        os.write_string("IDL:example.org/Other:1.0");
        os.write_ulong(7);
        os.write_ulong(CompletionStatus._COMPLETED_YES);
        os.write_string("IDL:omg.org/CORBA/ORB:1.0");
        os.write_ulong(1);
        os.write_ulong(CompletionStatus._COMPLETED_NO);
        os.write_string("IDL:omg.org/CORBA/BAD_PARAM:1.0");
        os.write_ulong(1);
        os.write_ulong(3);
        InputStream in = os.create_input_stream();

        SystemException t = Utility.readSystemException(in);
        assertSame(TRANSIENT.class, t.getClass());
        assertEquals(0x4f4d0001, t.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, t.completed);
        SystemException other = Utility.readSystemException(in);
        // An unknown id still yields an exception, as UNKNOWN, and keeps the sent minor and
        // status.
        assertSame(UNKNOWN.class, other.getClass());
        assertEquals(7, other.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, other.completed);
        // The ORB id is a valid CORBA name but not a system exception, so it also falls back to
        // UNKNOWN.
        assertSame(UNKNOWN.class, Utility.readSystemException(in).getClass());
        // A status of 3 is no CompletionStatus, so the read fails with MARSHAL instead of yielding
        // an exception.
        assertThrows(MARSHAL.class, () -> Utility.readSystemException(in));
    }

    @Test
    void bytesToHex() {
        // Each byte gives two lowercase hex digits and is read as unsigned, so -128 gives 80 and
        // -1 gives ff. An empty array gives an empty string.
        assertEquals("00017f80ff", Utility.bytesToHexString(new byte[] {0, 1, 127, -128, -1}));
        assertEquals("", Utility.bytesToHexString(new byte[0]));
    }
}
