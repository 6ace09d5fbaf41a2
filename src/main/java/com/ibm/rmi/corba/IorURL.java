package com.ibm.rmi.corba;

// PLACEHOLDER: issue 4 fills this in.
public class IorURL implements com.ibm.CORBA.iiop.ObjectURL {
    public IorURL(String s) { }
    public IorURL(com.ibm.CORBA.iiop.IOR ior, ORB orb) { }
    public boolean isIOR() { return true; }
    public org.omg.CORBA.Object resolve(ORB orb) { return null; }
}
