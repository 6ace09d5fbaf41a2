package com.ibm.rmi;

// PLACEHOLDER: issue 5 fills this in.
public class ClientGIOP {
    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) { }
}
