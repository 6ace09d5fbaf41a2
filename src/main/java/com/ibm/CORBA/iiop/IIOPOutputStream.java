package com.ibm.CORBA.iiop;

// PLACEHOLDER: issue 5 fills this in.
public class IIOPOutputStream extends CDROutputStream {
    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, com.ibm.rmi.iiop.Connection c, int fragmentSize) { super(orb, fragmentSize, fragmentSize); }
}
