/*
 * Client-side delegate of a reference, exposing the IOR it marshals.
 */
package com.ibm.CORBA.iiop;

/** The client side of a reference: its delegate. */
public interface ClientSubcontract {
    IOR marshal();
}
