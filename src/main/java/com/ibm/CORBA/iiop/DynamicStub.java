/*
 * Exposes the underlying ObjectImpl stub that carries the delegate.
 */
package com.ibm.CORBA.iiop;

/** A stub that wraps the ObjectImpl stub holding the delegate. */
public interface DynamicStub {
    org.omg.CORBA.portable.ObjectImpl getStub();
}
