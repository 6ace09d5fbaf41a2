package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB properties: ORB.getProperty and ORB.setProperty are routed to the owner of the
 * name.
 */
public interface PropertyManager extends Plugin {
    String getProperty(String name);

    /** Returns whether the new value was taken. */
    boolean setProperty(String name, String value);

    /** Tells this manager that newOwner now owns the property. */
    void override(String name, PropertyManager newOwner);
}
