/*
 * Registry that gives server subcontracts by numeric id or by the object key a request carries.
 */
package com.ibm.CORBA.iiop;

/** The ORB's server subcontracts, by id and by object key. */
public interface SubcontractRegistry {
    void registerDefaultSubcontracts();

    ServerSubcontract getServerSubcontract(int id);

    /** null when no subcontract knows the key. */
    ServerSubcontract getServerSubcontract(ObjectKey key);
}
