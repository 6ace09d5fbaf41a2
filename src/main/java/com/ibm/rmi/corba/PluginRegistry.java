/*
 * Creates plug-ins from class names, then initialises each against the ORB once, moving it from
 * the unloaded list to the loaded list. Lookups by type name return only loaded instances.
 * initPlugin falls back to a built-in class for the three default types when no plug-in of that
 * type exists. Every public method locks the registry, so the two lists always change together.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;

/** The ORB's plug-ins; thread pool, reader pool and transport have defaults. */
public class PluginRegistry {
    private static final String CLASS = PluginRegistry.class.getName();
    /**
     * Keys are interface names. Values are implementation class names, instantiated reflectively
     * in initPlugin.
     */
    private static final java.util.Map<String, String> DEFAULTS = java.util.Map.of(
        com.ibm.CORBA.iiop.ThreadPool.class.getName(), "com.ibm.rmi.iiop.ThreadPoolImpl",
        com.ibm.CORBA.transport.ReaderPool.class.getName(), "com.ibm.rmi.iiop.ReaderPoolImpl",
        com.ibm.CORBA.transport.Transport.class.getName(), "com.ibm.rmi.iiop.TCPTransport");

    private final com.ibm.CORBA.iiop.ORB orb;
    private final List<Plugin> unloaded = new ArrayList<>();
    private final List<Plugin> loaded = new ArrayList<>();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Classes that fail to load or are no Plugin are skipped. */
    public synchronized void instantiatePlugins(List<String> classNames) {
        for (String name : classNames) {
            try {
                // Requires a no-argument constructor. The class is loaded through
                // javax.rmi.CORBA.Util.loadClass with no codebase or loader.
                Object p = javax.rmi.CORBA.Util.loadClass(name, null, null).getDeclaredConstructor().newInstance();
                if (p instanceof Plugin)
                    unloaded.add((Plugin) p);
                else
                    Trc.ffdc("Plugin class " + name + " does not implement " + Plugin.class.getName(), CLASS, "instantiatePlugins");
            } catch (Exception | LinkageError e) {
                Trc.ffdc(e, CLASS, "instantiatePlugins");
            }
        }
    }

    /** Not yet initialised; null when none. */
    public synchronized List<Plugin> getUnloadedInstanceList(String type) {
        List<Plugin> l = ofType(unloaded, type);
        return l.isEmpty() ? null : l;
    }

    public synchronized void initPlugin(String type) {
        List<Plugin> l = ofType(unloaded, type);
        // The default is created only when no plug-in of the type is either unloaded or loaded. A
        // user's plug-in therefore replaces it, and a second initPlugin call adds no second
        // default. For example, initPlugin on the Transport name with nothing registered creates
        // and initialises TCPTransport.
        if (l.isEmpty() && ofType(loaded, type).isEmpty() && DEFAULTS.containsKey(type)) {
            try {
                l.add((Plugin) Class.forName(DEFAULTS.get(type)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A built-in default that cannot be instantiated is reported as INTERNAL.
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
        }
        for (Plugin p : l)
            init(p);
    }

    public synchronized void initPlugins() {
        // Iterates over a copy because init removes each plug-in from unloaded.
        for (Plugin p : new ArrayList<>(unloaded))
            init(p);
    }

    private void init(Plugin p) {
        // The plug-in leaves unloaded before p.init runs, so no later pass initialises it again.
        unloaded.remove(p);
        p.init(orb);
        loaded.add(p);
        if (Trc.enabled())
            Trc.info(Trc.FINE, "Initialised plugin ", p.getClass().getName(), CLASS, "init");
    }

    public synchronized Plugin getInstance(String type) {
        List<Plugin> l = ofType(loaded, type);
        // Returns the first matching plug-in in the order they were loaded.
        return l.isEmpty() ? null : l.get(0);
    }

    public synchronized Plugin[] getInstances(String type) {
        return ofType(loaded, type).toArray(new Plugin[0]);
    }

    public synchronized Plugin[] getInstances() {
        return loaded.toArray(new Plugin[0]);
    }

    /** An IIOP channel is no transport plug-in, else naming one would clash with itself under CFW. */
    private static List<Plugin> ofType(List<Plugin> from, String type) {
        List<Plugin> l = new ArrayList<>();
        try {
            // With initialise false, forName only resolves the type for the isInstance test.
            Class<?> c = Class.forName(type, false, PluginRegistry.class.getClassLoader());
            for (Plugin p : from)
                if (c.isInstance(p)
                        && !(c == com.ibm.CORBA.transport.Transport.class && p instanceof com.ibm.CORBA.channel.IIOPChannelPlugin))
                    l.add(p);
        } catch (ClassNotFoundException e) {
            // a type this ORB cannot see has no instances here
        }
        return l;
    }

    public synchronized String toString() {
        return "PluginRegistry[loaded=" + loaded + ", unloaded=" + unloaded + "]";
    }
}
