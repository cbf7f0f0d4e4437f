/*
 * The RMI-IIOP object input stream: reads the state of Serializable Java objects that travel as
 * CORBA value types (Java-to-IDL mapping) from an ORB input stream, presenting it to the classes'
 * own readObject methods as a java.io.ObjectInputStream.
 */
package com.ibm.rmi.io;

import java.io.IOException;

public class IIOPInputStream extends java.io.ObjectInputStream {

    protected IIOPInputStream() throws IOException {
        super();
    }
}
