package com.ibm.rmi.corba;

// PLACEHOLDER: issue 4 fills this in.
public class Corbaloc implements com.ibm.CORBA.iiop.ObjectURL {
    public Corbaloc(String s) { }
    public boolean isIOR() { return false; }
    public org.omg.CORBA.Object resolve(ORB orb) { return null; }
}
