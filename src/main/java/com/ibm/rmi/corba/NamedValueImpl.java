/*
 * Immutable holder of a name, an Any and flags. A null value is replaced by a new Any from the
 * ORB, so value() never returns null. name may be null, as NVListImpl.add passes it.
 */
package com.ibm.rmi.corba;

/** A named DII value and its ARG_IN/OUT/INOUT flags. */
public class NamedValueImpl extends org.omg.CORBA.NamedValue {
    private final String name;
    private final org.omg.CORBA.Any value;
    private final int flags;

    public NamedValueImpl(ORB orb, String name, org.omg.CORBA.Any value, int flags) {
        this.name = name;
        this.value = value != null ? value : orb.create_any();
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public org.omg.CORBA.Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
