/*
 * Holds key bytes exactly as passed; getBytes returns that same array, uncopied.
 */
package com.ibm.rmi.corba;

/** A user key given to register. */
public class UserKeyImpl implements com.ibm.CORBA.iiop.UserKey {
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
