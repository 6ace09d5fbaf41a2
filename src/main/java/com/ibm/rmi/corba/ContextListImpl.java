/*
 * Keeps a DII request's context names in insertion order; item and remove check the index against
 * the current size through ListItems.check before touching the list.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Bounds;

/** The context names a DII request sends. */
public class ContextListImpl extends org.omg.CORBA.ContextList {
    private final java.util.List<String> items = new java.util.ArrayList<>();

    public ContextListImpl(ORB orb) {
    }

    public int count() {
        return items.size();
    }

    public void add(String ctx) {
        items.add(ctx);
    }

    public String item(int index) throws Bounds {
        return items.get(ListItems.check(index, items.size()));
    }

    public void remove(int index) throws Bounds {
        items.remove(ListItems.check(index, items.size()));
    }
}
