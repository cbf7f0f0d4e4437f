/*
 * The registry of client delegate kinds an ORB can attach to object references. This ORB has
 * one kind (com.ibm.rmi.corba.ClientDelegate, made by the ORB's newObjRef), so the type carries
 * no entries; it is the type ORBSingleton.getSubcontractRegistry declares.
 */
package com.ibm.CORBA.iiop;

public class SubcontractRegistry {
}
