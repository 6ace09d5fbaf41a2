/*
 * Holds NamedValues in insertion order. All three add methods go through add_value, which builds a
 * NamedValueImpl that creates an empty Any when no value is given. Indexed access and removal are
 * checked by ListItems.check.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;

/** A DII argument list. */
public class NVListImpl extends org.omg.CORBA.NVList {
    private final ORB orb;
    private final java.util.List<NamedValue> items;

    public NVListImpl(ORB orb, int count) {
        this.orb = orb;
        // A negative count is clamped to 0 because ArrayList rejects a negative capacity. count is
        // only a capacity hint: the list always starts empty.
        items = new java.util.ArrayList<>(Math.max(count, 0));
    }

    public int count() {
        return items.size();
    }

    public NamedValue add(int flags) {
        return add_value(null, null, flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, null, flags);
    }

    public NamedValue add_value(String name, org.omg.CORBA.Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        return items.get(ListItems.check(index, items.size()));
    }

    public void remove(int index) throws Bounds {
        items.remove(ListItems.check(index, items.size()));
    }
}
