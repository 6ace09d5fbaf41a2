/*
 * Exposes the caller-supplied portion of an object key as raw bytes.
 */
package com.ibm.CORBA.iiop;

/** The caller's part of an object key, for register and the ObjectResolver. */
public interface UserKey {
    byte[] getBytes();
}
