package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Server subcontract 1, used by register: a reference not registered in this ORB instance gets its
 * servant from the caller's ObjectResolver, by its user key.
 */
public class ResolverSubcontract extends com.ibm.CORBA.iiop.ServerDelegate {
    public ResolverSubcontract(com.ibm.rmi.iiop.ORB orb, int id) {
        super(orb, id);
    }

    public Object servantFor(ObjectKey key) {
        Object servant = super.servantFor(key);
        return servant != null ? servant : orb.getObjectResolver().resolve(new UserKeyImpl(key.getId()));
    }
}
