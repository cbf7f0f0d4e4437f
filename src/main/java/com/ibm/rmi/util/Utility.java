/*
 * Static helpers of the ORB: the platform line separator, bytes as hex text, and the GIOP
 * encoding of a CORBA system exception (the body of a SYSTEM_EXCEPTION reply, GIOP 15.4.3.2):
 * the exception's repository id "IDL:omg.org/CORBA/<NAME>:1.0" as a string, then the minor code
 * and the completion status as unsigned longs.
 */
package com.ibm.rmi.util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class Utility {

    public static final String LINE_SEP = System.lineSeparator();

    private static final String ID_PREFIX = "IDL:omg.org/CORBA/";
    private static final String ID_SUFFIX = ":1.0";
    private static final String OMG_PACKAGE = "org.omg.CORBA.";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utility() {
    }

    /** Two lower-case hex digits per byte, no separators; "null" for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Reads a system exception body and builds the org.omg.CORBA exception its repository id
     * names; an id of no known system exception gives UNKNOWN with the same minor and status.
     */
    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        int status = in.read_ulong();
        if (status < CompletionStatus._COMPLETED_YES || status > CompletionStatus._COMPLETED_MAYBE) {
            throw new MARSHAL("bad completion status " + status + " for " + id, 0,
                              CompletionStatus.COMPLETED_MAYBE);
        }
        CompletionStatus completed = CompletionStatus.from_int(status);
        if (id != null && id.startsWith(ID_PREFIX) && id.endsWith(ID_SUFFIX)) {
            String name = id.substring(ID_PREFIX.length(), id.length() - ID_SUFFIX.length());
            if (name.indexOf('/') < 0) {
                try {
                    Class<?> c = Class.forName(OMG_PACKAGE + name, true, SystemException.class.getClassLoader());
                    if (SystemException.class.isAssignableFrom(c)) {
                        return (SystemException) c.getConstructor(String.class, int.class, CompletionStatus.class)
                            .newInstance("", minor, completed);
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // not a system exception of this ORB: reported as UNKNOWN below
                }
            }
        }
        return new UNKNOWN(String.valueOf(id), minor, completed);
    }

    /**
     * Writes the exception as a system exception body. A subclass outside org.omg.CORBA is sent
     * under the id of its nearest org.omg.CORBA superclass (UNKNOWN if that is SystemException).
     */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        Class<?> c = ex.getClass();
        while (!c.getName().equals(OMG_PACKAGE + c.getSimpleName())) {
            c = c.getSuperclass();
        }
        String name = (c == SystemException.class) ? "UNKNOWN" : c.getSimpleName();
        out.write_string(ID_PREFIX + name + ID_SUFFIX);
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }
}
