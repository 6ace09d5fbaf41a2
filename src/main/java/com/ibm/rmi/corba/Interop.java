/*
 * Owns one boolean trace switch under the ORB's property-manager protocol. readProperties loads
 * the initial value with its source, setProperty changes it at run time, and override turns it off
 * when another owner takes the property. traceMessage checks the switch on every message. The
 * field is volatile, so message threads see changes without locking.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;

/** Owns com.ibm.CORBA.CommTrace, changeable at run time: when true, GIOP messages are traced in hex. */
public class Interop implements PropertyManager {
    private static final String CLASS = Interop.class.getName();
    static final String COMM_TRACE = "com.ibm.CORBA.CommTrace";

    private final ORB orb;
    private volatile boolean commTrace;

    public Interop(ORB orb) {
        this.orb = orb;
    }

    public void init(com.ibm.CORBA.iiop.ORB orb) {
    }

    public void readProperties() {
        com.ibm.rmi.util.SourcedProperties p = (com.ibm.rmi.util.SourcedProperties)
            orb.readProperties(this, new String[] {COMM_TRACE}, new String[0]);
        String val = p.getProperty(COMM_TRACE);
        if (val != null)
            set(val, p.getSource(COMM_TRACE));
    }

    public String getProperty(String name) {
        // Only one property is owned, so name is not consulted.
        return String.valueOf(commTrace);
    }

    public boolean setProperty(String name, String value) {
        set(value, "setProperty");
        return true;
    }

    private void set(String value, String source) {
        // After trimming, anything other than "true" (in any letter case) turns tracing off. Both
        // the raw and the parsed value are reported to traceProperty.
        commTrace = Boolean.parseBoolean(value.trim());
        orb.orbPropMgr.traceProperty(COMM_TRACE, value, String.valueOf(commTrace), source, "Interop.set");
    }

    public void override(String name, PropertyManager newOwner) {
        commTrace = false;
    }

    public void traceMessage(String direction, byte[] msg, int length) {
        // Returning early avoids building the hex dump when tracing is off.
        if (!commTrace)
            return;
        StringBuilder sb = new StringBuilder(direction).append(' ').append(length).append(" bytes");
        // Bytes are printed as two-digit hex, with a new line every 16, so 20 bytes give a line of
        // 16 and a line of 4. The loop is bounded by length rather than msg.length, so only the
        // used part of a larger buffer is dumped.
        for (int i = 0; i < length; i++)
            sb.append(i % 16 == 0 ? "\n  " : " ").append(String.format("%02x", msg[i]));
        Trc.info(Trc.FINE, sb, CLASS, "traceMessage");
    }
}
