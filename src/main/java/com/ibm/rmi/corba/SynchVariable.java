/*
 * Wraps one boolean: set raises it, reset clears it, and value reads it, with no waiting of its
 * own.
 */
package com.ibm.rmi.corba;

/** A flag get_next_response waits on until a deferred response arrives. */
public class SynchVariable {
    private boolean value;

    public void set() {
        value = true;
    }

    public synchronized void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
