/*
 * Public ORB entry class, which adds to the shared implementation only a way to publish a
 * bootstrap servant under the INS key INIT.
 */
package com.ibm.CORBA.iiop;

/**
 * The ORB class users name: org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    public ORB() {
    }

    /** Publishes the servant, or this ORB's bootstrap servant, as the INS service with key INIT. */
    public void createBootstrapServer(org.omg.CORBA.Object servant) {
        publishINSService("INIT", servant != null ? servant : new com.ibm.rmi.corba.BootstrapServant(this));
    }
}
