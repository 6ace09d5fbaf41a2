/*
 * Reads the ORB's startup properties through orb.readProperties, keeps them for lookups and traces
 * how each one is resolved. Values whose names appear in HidePropertyValues are masked in every
 * trace. getProperties must run before getProperty or override, since both use the set it stores.
 * The inner IntParser turns a property into an int, defaulting or clamping out-of-range values and
 * rounding to a multiple. It reports every outcome through the trace methods here, which print the
 * raw value, the value used and its source.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

/** Owns the properties parsed at init; traces each with its source. */
public class BuiltinPropertyManager implements PropertyManager {
    private static final String CLASS = BuiltinPropertyManager.class.getName();

    /**
     * The names handed to orb.readProperties by getProperties.
     */
    static final String[] KEYS = {
        "com.ibm.CORBA.AllowUserInterrupt", "com.ibm.CORBA.AlwaysUseOMG4796", "com.ibm.CORBA.BootstrapHost",
        "com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.CodebaseURLEnabled",
        "com.ibm.CORBA.CommTrace", "com.ibm.CORBA.ConnectTimeout", "com.ibm.CORBA.ConnectionMultiplicity",
        "com.ibm.CORBA.Debug", "com.ibm.CORBA.Debug.Component", "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.DisableOMG3681", "com.ibm.CORBA.DynamicStubs", "com.ibm.CORBA.EnableServerKeepAlive",
        "com.ibm.CORBA.FragmentSize", "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.InitialReferencesURL", "com.ibm.CORBA.LargeDataBufferSize",
        "com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.LocalHost", "com.ibm.CORBA.LocateRequestTimeout",
        "com.ibm.CORBA.MaxBufferPoolSize", "com.ibm.CORBA.MaxGIOPMinor", "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
        "com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections", "com.ibm.CORBA.NoLocalInterceptors",
        "com.ibm.CORBA.ORBCharEncoding", "com.ibm.CORBA.ORBWCharDefault", "com.ibm.CORBA.RasManager",
        "com.ibm.CORBA.RequestTimeout", "com.ibm.CORBA.SINOClient", "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId", "com.ibm.CORBA.ServerSocketQueueDepth",
        "com.ibm.CORBA.SocketWriteTimeout", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.TransportMode", "com.ibm.CORBA.UseOMG5689",
        "com.ibm.CORBA.UseSchemaIDR", "com.ibm.CORBA.client.SocketLingerTime", "com.ibm.CORBA.enableClientCallbacks",
        "com.ibm.CORBA.enableLocateRequest", "com.ibm.CORBA.iiop.noLocalCopies", "com.ibm.CORBA.initialReadTimeout",
        "com.ibm.CORBA.initialReadTimeoutRetriesCount", "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay", "com.ibm.CORBA.sendCodeSetContext", "com.ibm.CORBA.server.SocketLingerTime",
        "com.sun.CORBA.ORBServerHost", "com.sun.CORBA.ORBServerPort", "org.omg.CORBA.ORBId",
        "org.omg.CORBA.ORBInitialHost", "org.omg.CORBA.ORBInitialPort", "org.omg.CORBA.ORBInitialServices",
        "org.omg.CORBA.ORBListenEndpoints", "org.omg.CORBA.ORBNoProprietaryActivation", "org.omg.CORBA.ORBServerId"
    };

    /** Relative ones resolve against an applet's document base. */
    static final String[] URL_KEYS = {"com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices"};

    private final ORB orb;
    /**
     * Null until getProperties runs; each later call stores whatever readProperties returns in
     * place of the previous set.
     */
    private SourcedProperties props;
    /**
     * Names whose values every trace prints as asterisks, both the raw value and the value used.
     */
    private final java.util.Set<String> hidden = new java.util.HashSet<>();
    public final IntParser intParser = new IntParser();

    public BuiltinPropertyManager(ORB orb) {
        this.orb = orb;
    }

    public void init(com.ibm.CORBA.iiop.ORB orb) {
    }

    public java.util.Properties getProperties() {
        props = (SourcedProperties) orb.readProperties(this, KEYS, URL_KEYS);
        return props;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /** Values are parsed at ORB init; none is taken later. */
    public boolean setProperty(String name, String value) {
        Trc.warn("Property ", name, " is read only at ORB init; ", value, " not taken", CLASS, "setProperty");
        return false;
    }

    public void override(String name, PropertyManager newOwner) {
        // Only removes the name from the stored set; newOwner is not consulted.
        props.remove(name);
    }

    public void addHiddenProperty(String name) {
        // Trimmed so a list such as "a, b" from HidePropertyValues matches the exact names.
        hidden.add(name.trim());
    }

    private String shown(String name, String value) {
        return hidden.contains(name) ? "*****" : value;
    }

    /** A default value. */
    public void traceProperty(String name, String value, String from) {
        // Checked first so no message is built when tracing is off.
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", shown(name, value), " (default)", CLASS, from);
    }

    public void traceProperty(String name, String value, String source, String from) {
        // With no separate used value, the raw value is traced as the one used.
        traceProperty(name, value, value, source, from, "");
    }

    public void traceProperty(String name, String value, String used, String source, String from) {
        traceProperty(name, value, used, source, from, "");
    }

    public void traceProperty(String name, String value, String used, String source, String from, String note) {
        if (Trc.enabled())
            Trc.info(Trc.FINE, name, " = ", shown(name, value), " -> ", shown(name, used), " [", source, "] ", note, CLASS, from);
    }

    public void tracePropertyError(String name, String value, String used, String source, String from, String error) {
        if (Trc.enabled())
            Trc.warn(name, " = ", shown(name, value), " [", source, "]: ", error, "; using ", shown(name, used), CLASS, from);
    }

    /** Hides HidePropertyValues' names first, as p is traced before the ORB parses it. */
    public void traceProperties(SourcedProperties p) {
        // An unset HidePropertyValues gives a single empty name, so no named property is hidden.
        for (String name : p.getProperty("com.ibm.CORBA.HidePropertyValues", "").split(","))
            addHiddenProperty(name);
        // Sorted names give a stable trace order; each line shows the value, masked if hidden, and
        // its recorded source.
        for (String name : new java.util.TreeSet<>(p.stringPropertyNames()))
            Trc.info(Trc.FINE, name, " = ", shown(name, p.get(name).toString()), " [", p.getSource(name), "]", CLASS, "traceProperties");
    }

    public static void setSourcedProperty(SourcedProperties p, String name, String value, String source) {
        // The default source is set just for this put and reset to null after it.
        p.setDefaultSource(source);
        p.put(name, value);
        p.setDefaultSource(null);
    }

    public static String getLatestSource(SourcedProperties p) {
        return p.getLatestSource();
    }

    /** Not a number gives the default; out of range, the default if useDefault, else the nearer bound. */
    public class IntParser {
        public int valueOf(SourcedProperties p, String name, int def, String from) {
            // Uses the whole int range, so only a non-number or a value past int limits falls
            // back; with useDefault true the latter also gives def rather than a bound.
            return boundedValueOf(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, def, "", from, true);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String from, boolean useDefault) {
            return boundedValueOf(p, name, min, max, def, "", from, useDefault);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String units,
                                  String from, boolean useDefault) {
            return boundedMultipleValueOf(p, name, min, max, def, 1, units, from, useDefault);
        }

        public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max, int def, int multiple,
                                          String units, String from, boolean useDefault) {
            String val = p.getProperty(name);
            String src = p.getSource(name);
            // An absent property returns def at once, with no range check and no rounding to a
            // multiple.
            if (val == null) {
                traceProperty(name, def + " " + units, from);
                return def;
            }
            long v;
            try {
                // Parsed as a long so a value past int limits still reaches the range check
                // instead of failing as not a number; only a value past long limits is reported as
                // not a number.
                v = Long.parseLong(val.trim());
            } catch (NumberFormatException e) {
                tracePropertyError(name, val, def + " " + units, src, from, "not a number");
                return def;
            }
            long used = v;
            if (v < min || v > max) {
                // For min 1, max 100, def 10: "500" gives 10 with useDefault, else 100; "-3" gives
                // 10 or 1.
                used = useDefault ? def : v < min ? min : max;
                tracePropertyError(name, val, used + " " + units, src, from, "outside " + min + ".." + max);
            }
            // Rounds toward zero to a multiple, adding one multiple back if that falls below min:
            // with multiple 8 and min 20, 21 becomes 16 and then 24. With a negative min, -21
            // becomes -16, since % keeps the sign.
            used -= used % multiple;
            if (used < min)
                used += multiple;
            // Out-of-range values were already traced as errors above; only in-range ones get the
            // normal trace, which shows the value after rounding.
            if (v >= min && v <= max)
                traceProperty(name, val, used + " " + units, src, from);
            return (int) used;
        }
    }
}
