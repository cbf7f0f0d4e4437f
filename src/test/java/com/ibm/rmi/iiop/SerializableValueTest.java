/*
 * Plain Serializable values (neither boxed, streamable nor custom) through the CDR streams: the
 * writer and reader hand them to the RMI-IIOP ValueHandler, at the top level and inside an Any.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.TCKind;

class SerializableValueTest {

    /**
     * Shares the ORB that CDRInputStreamTest sets up.
     */
    static final org.omg.CORBA.ORB ORB = CDRInputStreamTest.ORB;

    /**
     * A Serializable with default serialization; next lets the test build a cycle.
     */
    static final class Node implements Serializable {
        int n;
        String s;
        Node next;
        Node(int n, String s) { this.n = n; this.s = s; }
    }

    /** Custom-marshaled (writeObject), so written chunked. */
    static final class Holder implements Serializable {
        /**
         * Transient, so only writeObject carries it. Getting 42 back shows the custom part of the
         * stream was read.
         */
        transient int extra;
        Node node;
        private void writeObject(ObjectOutputStream o) throws IOException { o.defaultWriteObject(); o.writeInt(extra); }
        private void readObject(ObjectInputStream i) throws IOException, ClassNotFoundException {
            i.defaultReadObject();
            extra = i.readInt();
        }
    }

    @Test
    void serializableValuesRoundTripWithCyclesAndInsideAnAny() {
        Node a = new Node(1, "one");
        a.next = new Node(2, "two");
        // a → a.next → a forms a cycle, which the reader must resolve to the same instance.
        a.next.next = a;
        Holder h = new Holder();
        h.extra = 42;
        // a is written before h, so h's node field goes out as an indirection to it.
        h.node = a;
        EncoderOutputStream out = new EncoderOutputStream((com.ibm.rmi.ORB) ORB, (byte) 1, (byte) 2);
        out.write_value(a);
        out.write_value(h);
        Any any = ORB.create_any();
        // a.next inside an Any, after a and h. Extracting it must give the same instance the first
        // read_value produced.
        any.insert_Value(a.next);
        out.write_any(any);
        byte[] b = out.toByteArray();
        String wire = new String(b, StandardCharsets.ISO_8859_1);
        assertEquals(0x7fffff02, java.nio.ByteBuffer.wrap(b).getInt(), "value tag with one repository id");
        // The repository id starts at offset 8, after the 4-byte value tag and the 4-byte string
        // length; "$" appears in it as \U0024.
        assertTrue(wire.startsWith("RMI:com.ibm.rmi.iiop.SerializableValueTest\\U0024Node:", 8), wire);

        // All three values are read from one stream, so indirections between them resolve to the
        // same objects.
        EncoderInputStream in = new EncoderInputStream(ORB, b, b.length);
        Node a2 = (Node) in.read_value();
        assertEquals("1 one 2 two", a2.n + " " + a2.s + " " + a2.next.n + " " + a2.next.s);
        assertSame(a2, a2.next.next);
        Holder h2 = (Holder) in.read_value();
        assertEquals(42, h2.extra);
        assertSame(a2, h2.node, "indirection to the value read before");
        assertSame(a2.next, in.read_any().extract_Value());
    }

    @Test
    void primitiveTypeCodeOfValueKindIsValueBase() throws Exception {
        // The primitive tk_value TypeCode is ValueBase, with no members.
        assertEquals("IDL:omg.org/CORBA/ValueBase:1.0", ORB.get_primitive_tc(TCKind.tk_value).id());
        assertEquals(0, ORB.get_primitive_tc(TCKind.tk_value).member_count());
        // tk_struct has no primitive TypeCode, so the ORB raises BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> ORB.get_primitive_tc(TCKind.tk_struct));
    }
}
