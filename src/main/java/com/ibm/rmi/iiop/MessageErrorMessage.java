/*
 * A GIOP MessageError message: a header with no body, sent in answer to a message whose header
 * could not be understood (bad magic or an unsupported GIOP version).
 */
package com.ibm.rmi.iiop;

public class MessageErrorMessage extends Message {

    public MessageErrorMessage(byte major, byte minor) {
        super(major, minor);
        setType(6);
    }
}
