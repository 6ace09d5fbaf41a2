/*
 * Keeps one stub per servant in a weak-keyed synchronized map, which the POA purges when a servant
 * is deactivated. It also finds value factories by the class-name convention.
 */
package com.ibm.rmi.util;

import org.omg.CORBA.portable.ObjectImpl;

/** Stubs kept for this ORB's servants (ties), and value factory lookup. */
public final class Utility {
    /**
     * Weak keys let an entry go once its servant is otherwise unreachable. synchronizedMap runs
     * computeIfAbsent under the map lock, so make runs once per servant until purged, unless it
     * returns null.
     */
    private static final java.util.Map<Object, ObjectImpl> stubs = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private Utility() {
    }

    /** The stub string_to_object gives for a servant of this ORB, made once. */
    public static ObjectImpl stubForTie(Object servant, java.util.function.Supplier<ObjectImpl> make) {
        return stubs.computeIfAbsent(servant, s -> make.get());
    }

    public static void purgeStubForTie(Object servant) {
        stubs.remove(servant);
    }

    /** {@code <Name>DefaultFactory}, Name from c, else from an RMI:/IDL: repository id, else the id; else MARSHAL. */
    public static org.omg.CORBA.portable.ValueFactory getFactory(Class c, String codebase, ClassLoader l, String id) {
        try {
            String name = id;
            // RMI:foo.Bar:0 gives foo.Bar, and IDL:omg.org/CosNaming/NameComponent:1.0 gives
            // org.omg.CosNaming.NameComponent. An RMI: id with no second colon throws inside the
            // try.
            if (c != null)
                name = c.getName();
            else if (id.startsWith("RMI:"))
                name = id.substring(4, id.indexOf(':', 4));
            else if (id.startsWith("IDL:"))
                name = id.substring(4, id.lastIndexOf(':')).replaceFirst("^omg\\.org/", "org/omg/").replace('/', '.');
            return (org.omg.CORBA.portable.ValueFactory) javax.rmi.CORBA.Util.loadClass(name + "DefaultFactory", codebase, l)
                .getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            // Missing classes, failing constructors, a class that is not a ValueFactory and
            // malformed ids all end as MARSHAL.
            throw new org.omg.CORBA.MARSHAL("No value factory for " + id + ": " + e);
        }
    }
}
