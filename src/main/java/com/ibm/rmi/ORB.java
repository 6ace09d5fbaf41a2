package com.ibm.rmi;

import com.ibm.rmi.corba.Interop;
import com.ibm.rmi.iiop.TransportManager;

/**
 * The base of this ORB's classes: the CommTrace owner and the transport.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    protected Interop interop = new Interop((com.ibm.rmi.corba.ORB) this);

    public Interop getInterop() {
        return interop;
    }

    public abstract TransportManager getTransport();

    /** Creates the transport manager for the transport mode now decided. */
    protected abstract void setTransportMode();
}
