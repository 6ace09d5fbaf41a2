package com.ibm.rmi.pi;

// PLACEHOLDER: issue 6 fills this in.
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    public InterceptorManager(com.ibm.rmi.corba.ORB orb) { }
    public java.util.List runPreInit(java.util.List names) { return new java.util.ArrayList(); }
    public void runPostInit(java.util.List l) { }
    public void initComplete(CurrentImpl c) { }
}
