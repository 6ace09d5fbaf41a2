package com.ibm.rmi.poa;

// PLACEHOLDER: issue 7 fills this in.
public class POACurrent extends org.omg.CORBA.LocalObject {
}
