/*
 * Looks up a servant in the inherited table first. On a miss it asks the ORB's ObjectResolver with
 * a UserKeyImpl built from the object key's id, and returns the resolver's answer as is.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;

/** Server subcontract 1 (register): unknown references get servants from the ObjectResolver by user key. */
public class ResolverSubcontract extends com.ibm.CORBA.iiop.ServerDelegate {
    public ResolverSubcontract(com.ibm.rmi.iiop.ORB orb, int id) {
        super(orb, id);
    }

    public Object servantFor(ObjectKey key) {
        Object servant = super.servantFor(key);
        return servant != null ? servant : orb.getObjectResolver().resolve(new UserKeyImpl(key.getId()));
    }
}
