/*
 * Parsed object URL that tells whether it is a stringified IOR.
 */
package com.ibm.CORBA.iiop;

/** A parsed IOR, corbaloc or corbaname URL. */
public interface ObjectURL {
    boolean isIOR();
}
