/*
 * Stores at most one exception per instance: exception(e) records it, exception() returns it, and
 * clear() sets it back to null.
 */
package com.ibm.rmi.corba;

/** Holds the exception a DII request raised. */
public class EnvironmentImpl extends org.omg.CORBA.Environment {
    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        exception = null;
    }
}
