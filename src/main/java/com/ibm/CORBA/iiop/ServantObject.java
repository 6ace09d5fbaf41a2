package com.ibm.CORBA.iiop;

/** The servant handed to a stub for a colocated call. */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
}
