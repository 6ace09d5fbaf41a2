package com.ibm.rmi.corba;

// PLACEHOLDER: issue 8 completes this.
public class BootstrapServant extends org.omg.CORBA.portable.ObjectImpl {
    private final ORB orb;

    public BootstrapServant(ORB orb) {
        this.orb = orb;
    }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/CORBA/InitialReferences:1.0"};
    }
}
