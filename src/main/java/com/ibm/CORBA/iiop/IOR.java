package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
    String stringify();

    /** The first profile. */
    Profile getProfile();
}
