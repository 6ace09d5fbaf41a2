/*
 * Holds a mutable transport mode per instance, starting at PLUGGABLE. The static constants alias
 * the enum values so callers can write TransportPolicy.CFW.
 */
package com.ibm.rmi.corba;

/** The transport mode: CFW or PLUGGABLE (the default). */
public class TransportPolicy {
    public enum Mode { CFW, PLUGGABLE }

    public static final Mode CFW = Mode.CFW;
    public static final Mode PLUGGABLE = Mode.PLUGGABLE;
    public static final Mode DEFAULT = PLUGGABLE;

    private Mode mode = DEFAULT;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
