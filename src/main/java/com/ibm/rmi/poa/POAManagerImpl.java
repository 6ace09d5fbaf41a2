package com.ibm.rmi.poa;

import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * A POA manager. It starts HOLDING, where requests wait; DISCARDING rejects them with TRANSIENT,
 * INACTIVE (for good) with OBJ_ADAPTER. Requests in progress are not waited for.
 */
public class POAManagerImpl extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.POAManager {
    private State state = State.HOLDING;

    public void activate() throws AdapterInactive {
        set(State.ACTIVE);
    }

    public void hold_requests(boolean wait) throws AdapterInactive {
        set(State.HOLDING);
    }

    public void discard_requests(boolean wait) throws AdapterInactive {
        set(State.DISCARDING);
    }

    public void deactivate(boolean etherealize, boolean wait) throws AdapterInactive {
        set(State.INACTIVE);
    }

    public synchronized State get_state() {
        return state;
    }

    private synchronized void set(State s) throws AdapterInactive {
        if (state == State.INACTIVE)
            throw new AdapterInactive();
        state = s;
        notifyAll();
    }

    /** A request may start; an interrupted wait counts as discarding. */
    synchronized void enter() {
        try {
            while (state == State.HOLDING)
                wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (state != State.ACTIVE)
            throw state == State.INACTIVE ? new org.omg.CORBA.OBJ_ADAPTER("POA manager inactive")
                : new org.omg.CORBA.TRANSIENT("POA manager discarding", org.omg.CORBA.OMGVMCID.value | 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
