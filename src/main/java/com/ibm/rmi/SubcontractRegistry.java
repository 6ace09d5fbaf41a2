package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;

/**
 * The server subcontracts: 0 for connect, 1 for register with an ObjectResolver, 2 for the POA,
 * and the INS registry for keys this ORB did not make.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final ServerSubcontract[] server = new ServerSubcontract[3];
    private ServerSubcontract insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void registerDefaultSubcontracts() {
        server[0] = new ServerDelegate(orb, 0);
        server[1] = new com.ibm.rmi.corba.ResolverSubcontract(orb, 1);
        server[2] = new com.ibm.rmi.poa.POACurrent(orb);
    }

    public ServerSubcontract getServerSubcontract(int id) {
        return id >= 0 && id < server.length ? server[id] : null;
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return key.isINSKey() ? insRegistry : getServerSubcontract(key.getSubcontractId());
    }

    public void setINSRegistry(com.ibm.rmi.corba.INSRegistry registry) {
        insRegistry = registry;
    }
}
