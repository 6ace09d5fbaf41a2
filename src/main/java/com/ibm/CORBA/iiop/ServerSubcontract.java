package com.ibm.CORBA.iiop;

/**
 * The server side of the references of one kind: makes and destroys them, and dispatches the
 * requests for them.
 */
public interface ServerSubcontract {
    /** Makes servant a reference with this key (or a new one) from the profile template. */
    org.omg.CORBA.Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile);

    /** The servant gets the ORB's disconnected delegate. */
    void destroyObjref(org.omg.CORBA.Object servant);

    /** The servant of a key, or null. */
    Object servantFor(ObjectKey key);

    void dispatch(com.ibm.rmi.iiop.ServerRequestImpl request);
}
