package com.ibm.rmi.poa;

// PLACEHOLDER: issue 7 fills this in.
public class POAImpl extends org.omg.CORBA.LocalObject {
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) { return new POAImpl(); }
    public void initializeTemplateProfile() { }
}
