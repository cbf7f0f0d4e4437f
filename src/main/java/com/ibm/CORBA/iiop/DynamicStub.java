/*
 * An object reference that is not itself an ObjectImpl but wraps the stub that carries the
 * delegate, such as a dynamic proxy. Equivalence tests unwrap it to that stub.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

public interface DynamicStub {

    /** The stub that carries this reference's delegate. */
    ObjectImpl getStub();
}
