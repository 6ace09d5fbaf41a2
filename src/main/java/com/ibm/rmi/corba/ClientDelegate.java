package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;

// PLACEHOLDER: issues 4 and 5 complete this.
public class ClientDelegate extends org.omg.CORBA_2_3.portable.Delegate implements com.ibm.CORBA.iiop.ClientSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final IOR ior;
    private final org.omg.CORBA.Object servant;

    public ClientDelegate(com.ibm.rmi.iiop.ORB orb, IOR ior, org.omg.CORBA.Object servant) {
        this.orb = orb;
        this.ior = ior;
        this.servant = servant;
    }

    public com.ibm.CORBA.iiop.IOR marshal() { return ior; }
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) { return self; }
    public void release(org.omg.CORBA.Object self) { }
    public boolean is_a(org.omg.CORBA.Object self, String id) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean non_existent(org.omg.CORBA.Object self) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int hash(org.omg.CORBA.Object self, int max) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op, org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op, org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList e, org.omg.CORBA.ContextList c) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
