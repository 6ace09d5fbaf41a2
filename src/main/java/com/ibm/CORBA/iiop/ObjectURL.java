package com.ibm.CORBA.iiop;

/**
 * A parsed object URL: an IOR, or a corbaloc or corbaname.
 */
public interface ObjectURL {
    boolean isIOR();
}
