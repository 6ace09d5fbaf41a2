package com.ibm.rmi.pi;

// PLACEHOLDER: issue 6 fills this in.
public class CurrentImpl extends org.omg.CORBA.LocalObject {
    public CurrentImpl(com.ibm.rmi.corba.ORB orb) { }
}
