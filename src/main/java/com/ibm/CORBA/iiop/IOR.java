/*
 * Object reference with a string form and a chosen profile.
 */
package com.ibm.CORBA.iiop;

/** An interoperable object reference. */
public interface IOR {
    String stringify();

    Profile getProfile();
}
