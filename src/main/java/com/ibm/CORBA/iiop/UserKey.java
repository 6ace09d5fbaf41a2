package com.ibm.CORBA.iiop;

/**
 * The caller's own part of an object key, used by register and the ObjectResolver.
 */
public interface UserKey {
    byte[] getBytes();
}
