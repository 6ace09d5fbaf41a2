/*
 * Keeps PICurrent slot values per thread in an Any array whose length is the slot count fixed when
 * InterceptorManager.initComplete sets size. Until then every access raises BAD_INV_ORDER through
 * Info.notNow. InterceptorManager swaps a thread's array around server requests, and Info reuses
 * check and get on a request's own copy.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.PortableInterceptor.InvalidSlot;

/** PICurrent: the slots of each thread. */
public class CurrentImpl extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.Current {
    private final org.omg.CORBA.ORB orb;
    /** Slots allocated; -1 until ORB init is complete. */
    int size = -1;
    /**
     * The array is made on a thread's first get, and slots() refuses access while size is
     * negative, so the array always has the final length and never a negative one.
     */
    private final ThreadLocal<Any[]> slots = ThreadLocal.withInitial(() -> new Any[size]);

    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    Any[] slots() {
        if (size < 0)
            throw Info.notNow();
        return slots.get();
    }

    /** Gives the thread these slots; returns those it had. */
    Any[] swap(Any[] t) {
        Any[] old = slots();
        slots.set(t);
        return old;
    }

    public Any get_slot(int id) throws InvalidSlot {
        return get(orb, slots(), id);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        Any[] t = slots();
        t[check(t, id)] = data;
    }

    static int check(Any[] t, int id) throws InvalidSlot {
        if (id < 0 || id >= t.length)
            throw new InvalidSlot();
        return id;
    }

    /** An unset slot holds an empty Any. */
    static Any get(org.omg.CORBA.ORB orb, Any[] t, int id) throws InvalidSlot {
        // An unset slot returns a fresh empty Any, which is not stored, so the slot stays null.
        Any a = t[check(t, id)];
        return a != null ? a : orb.create_any();
    }
}
