/*
 * Gates requests for the POAs that share this manager: enter blocks while the state is HOLDING,
 * each set wakes the waiters, and they then go on if ACTIVE or fail.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.*;
import org.omg.PortableServer.POAManagerPackage.*;

/**
 * A POA manager, first HOLDING (requests wait); DISCARDING rejects with TRANSIENT, INACTIVE (for good) with
 * OBJ_ADAPTER. Requests in progress are not waited for.
 */
public class POAManagerImpl extends LocalObject implements org.omg.PortableServer.POAManager {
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
        // Once INACTIVE no change is allowed, including going back to ACTIVE.
        if (state == State.INACTIVE)
            throw new AdapterInactive();
        state = s;
        // Wakes threads blocked in enter so they recheck the state.
        notifyAll();
    }

    /** A request may start; an interrupted wait counts as discarding. */
    synchronized void enter() {
        try {
            // A loop rather than an if, so a spurious wakeup or a return to HOLDING keeps the
            // thread waiting.
            while (state == State.HOLDING)
                wait();
        } catch (InterruptedException e) {
            // Restores the flag that wait cleared; the state is still HOLDING, so TRANSIENT
            // follows.
            Thread.currentThread().interrupt();
        }
        if (state != State.ACTIVE)
            throw state == State.INACTIVE ? new OBJ_ADAPTER("POA manager inactive")
                : new TRANSIENT("POA manager discarding", OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }
}
