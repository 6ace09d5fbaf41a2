package com.ibm.CORBA.iiop;

// PLACEHOLDER: issue 6 fills this in.
public interface InterceptorManager {
}
