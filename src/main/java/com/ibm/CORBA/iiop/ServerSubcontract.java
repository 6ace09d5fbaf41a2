/*
 * Contract each server subcontract meets: create references for servants, destroy them, and find
 * and invoke the servant for a request's key.
 */
package com.ibm.CORBA.iiop;

/** Makes, destroys and dispatches the references of one kind. */
public interface ServerSubcontract {
    org.omg.CORBA.Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile);

    /** The servant gets the ORB's disconnected delegate. */
    void destroyObjref(org.omg.CORBA.Object servant);

    Object servantFor(ObjectKey key);

    void dispatch(com.ibm.rmi.iiop.ServerRequestImpl request);
}
