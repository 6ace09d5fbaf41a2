package com.ibm.rmi.corba;

// PLACEHOLDER: issue 5 fills this in.
public abstract class RequestImpl extends org.omg.CORBA.Request {
}
