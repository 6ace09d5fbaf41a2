package com.ibm.rmi.corba.DynamicAny;

// PLACEHOLDER: issue 9 fills this in.
public class DynAnyFactoryImpl extends org.omg.CORBA.LocalObject {
    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) { }
}
