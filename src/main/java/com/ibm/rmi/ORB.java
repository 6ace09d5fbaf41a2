/*
 * Abstract base for the ORB that creates an Interop helper bound to this instance and leaves
 * subclasses to supply the transport manager once the transport mode is decided.
 */
package com.ibm.rmi;

import com.ibm.rmi.corba.Interop;
import com.ibm.rmi.iiop.TransportManager;

/** Base of this ORB's classes: CommTrace owner and transport. */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    protected Interop interop = new Interop((com.ibm.rmi.corba.ORB) this);

    public Interop getInterop() {
        return interop;
    }

    public abstract TransportManager getTransport();

    /** Creates the transport manager for the transport mode now decided. */
    protected abstract void setTransportMode();
}
