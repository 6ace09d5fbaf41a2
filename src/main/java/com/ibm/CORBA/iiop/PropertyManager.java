/*
 * Plug-in interface through which property reads and writes reach whichever manager owns a
 * property name; ownership can be handed to another manager.
 */
package com.ibm.CORBA.iiop;

/** Owns ORB properties: ORB.getProperty and setProperty go to the owner of the name. */
public interface PropertyManager extends Plugin {
    String getProperty(String name);

    /** Whether the value was taken. */
    boolean setProperty(String name, String value);

    /** newOwner now owns the property. */
    void override(String name, PropertyManager newOwner);
}
