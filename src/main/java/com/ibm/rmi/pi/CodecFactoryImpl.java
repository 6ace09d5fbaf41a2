package com.ibm.rmi.pi;

// PLACEHOLDER: issue 6 fills this in.
public class CodecFactoryImpl extends org.omg.CORBA.LocalObject {
    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) { }
}
