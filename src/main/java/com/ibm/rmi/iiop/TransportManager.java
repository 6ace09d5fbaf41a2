package com.ibm.rmi.iiop;

// PLACEHOLDER: issue 5 fills this in.
public class TransportManager {
    public TransportManager(ORB orb) { }
    public void setTransport(com.ibm.CORBA.transport.Transport t) { }
    public void initTransports() { }
    public com.ibm.CORBA.iiop.Profile getServerIIOPProfile() { return null; }
    public Object getConnectionTable() { return null; }
    public void shutdown() { }
}
