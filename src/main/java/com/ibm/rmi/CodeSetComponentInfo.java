/*
 * The code sets component of an IIOP profile (CONV_FRAME::CodeSetComponentInfo): for char data
 * and for wchar data, a native code set and the conversion code sets the ORB can also handle.
 * negotiate applies the CORBA code set negotiation rules on the client side, validate checks on
 * the server side that a client's choice is one this ORB can read. Code sets are OSF registry ids.
 */
package com.ibm.rmi;

import static com.ibm.rmi.iiop.TcsToCharConverter.ISO_8859_1;
import static com.ibm.rmi.iiop.TcsToCharConverter.UTF_16;
import static com.ibm.rmi.iiop.TcsToCharConverter.UTF_8;

import com.ibm.rmi.iiop.GIOPHeader;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {

    private int charNative;

    private int[] charConversion;

    private int wcharNative;

    private int[] wcharConversion;

    /** The ORB's own code sets: Latin-1 (also UTF-8) for char, UTF-16 for wchar. */
    public CodeSetComponentInfo() {
        this(ISO_8859_1, new int[] { UTF_8 }, UTF_16, new int[0]);
    }

    public CodeSetComponentInfo(int charNative, int[] charConversion, int wcharNative, int[] wcharConversion) {
        this.charNative = charNative;
        this.charConversion = charConversion == null ? new int[0] : charConversion;
        this.wcharNative = wcharNative;
        this.wcharConversion = wcharConversion == null ? new int[0] : wcharConversion;
    }

    /** Reads the component's struct (not its encapsulation). */
    public void read(InputStream in) {
        charNative = in.read_ulong();
        charConversion = readSet(in);
        wcharNative = in.read_ulong();
        wcharConversion = readSet(in);
    }

    private static int[] readSet(InputStream in) {
        int n = GIOPHeader.readCount(in);
        int[] set = new int[Math.min(n, 16)];
        for (int i = 0; i < n; i++) {
            if (i == set.length)
                set = java.util.Arrays.copyOf(set, (int) Math.min(n, 2L * i));
            set[i] = in.read_ulong();
        }
        return set;
    }

    public void write(OutputStream out) {
        out.write_ulong(charNative);
        out.write_ulong(charConversion.length);
        out.write_ulong_array(charConversion, 0, charConversion.length);
        out.write_ulong(wcharNative);
        out.write_ulong(wcharConversion.length);
        out.write_ulong_array(wcharConversion, 0, wcharConversion.length);
    }

    /**
     * Client side, this being the client's component: the server's native set if the two natives
     * agree; else the client's native if the server converts it; else the server's native if the
     * client converts it; else the first of the server's conversion sets the client also
     * converts; else the fallback (UTF-8 for char, UTF-16 for wchar). Never null.
     */
    @Override
    public CodeSetContext negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo serverInfo) {
        CodeSetComponentInfo server = (CodeSetComponentInfo) serverInfo;
        return new CodeSetContext(
                choose(charNative, charConversion, server.charNative, server.charConversion, UTF_8),
                choose(wcharNative, wcharConversion, server.wcharNative, server.wcharConversion, UTF_16));
    }

    private static int choose(int cNative, int[] cConv, int sNative, int[] sConv, int fallback) {
        if (cNative == sNative || contains(sConv, cNative))
            return cNative;
        if (contains(cConv, sNative))
            return sNative;
        for (int cs : sConv) {
            if (contains(cConv, cs))
                return cs;
        }
        return fallback;
    }

    private static boolean contains(int[] set, int cs) {
        for (int s : set) {
            if (s == cs)
                return true;
        }
        return false;
    }

    /**
     * Server side, this being the server's component: true when the client's chosen char and
     * wchar code sets are this ORB's native or conversion sets or the fallbacks. A wchar code set
     * of 0 means the client chose none and is accepted.
     */
    public boolean validate(CodeSetContext ctx) {
        int cs = ctx.getCharCodeSet();
        int wcs = ctx.getWCharCodeSet();
        boolean charOk = cs == charNative || cs == UTF_8 || contains(charConversion, cs);
        boolean wcharOk = wcs == 0 || wcs == wcharNative || wcs == UTF_16 || contains(wcharConversion, wcs);
        return charOk && wcharOk;
    }

    @Override
    public String toString() {
        return "CodeSetComponentInfo[char=0x" + Integer.toHexString(charNative) + " conv="
                + java.util.Arrays.toString(charConversion) + ", wchar=0x" + Integer.toHexString(wcharNative)
                + " conv=" + java.util.Arrays.toString(wcharConversion) + "]";
    }

    /**
     * The transmission code sets of a connection as sent in the CodeSets service context
     * (CONV_FRAME::CodeSetContext): ulong char_data, ulong wchar_data.
     */
    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {

        private int charData;

        private int wcharData;

        public CodeSetContext() {
        }

        public CodeSetContext(int charData, int wcharData) {
            this.charData = charData;
            this.wcharData = wcharData;
        }

        public void read(InputStream in) {
            charData = in.read_ulong();
            wcharData = in.read_ulong();
        }

        public void write(OutputStream out) {
            out.write_ulong(charData);
            out.write_ulong(wcharData);
        }

        @Override
        public int getCharCodeSet() {
            return charData;
        }

        @Override
        public int getWCharCodeSet() {
            return wcharData;
        }
    }
}
