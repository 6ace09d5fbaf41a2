package com.ibm.CORBA.iiop;

/**
 * Handed in by the caller as the com.ibm.CORBA.ObjectResolver ORB.init property: gives the servant
 * for a user key when a request for a registered reference arrives.
 */
public interface ObjectResolver {
    org.omg.CORBA.Object resolve(UserKey key);
}
