/*
 * Maps a registered user key to its servant object.
 */
package com.ibm.CORBA.iiop;

/** Given as com.ibm.CORBA.ObjectResolver: the servant for a registered user key. */
public interface ObjectResolver {
    org.omg.CORBA.Object resolve(UserKey key);
}
