package com.ibm.rmi.util;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stubs kept for the servants (ties) of this ORB, and value factory lookup.
 */
public final class Utility {
    private static final java.util.Map<Object, ObjectImpl> stubs = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private Utility() {
    }

    /** The stub string_to_object gives for a servant of this ORB, made once. */
    public static ObjectImpl stubForTie(Object servant, java.util.function.Supplier<ObjectImpl> make) {
        return stubs.computeIfAbsent(servant, s -> make.get());
    }

    /** Forgets the stub of a servant being disconnected. */
    public static void purgeStubForTie(Object servant) {
        stubs.remove(servant);
    }

    // PLACEHOLDER: the settings issue fills this in.
    public static org.omg.CORBA.portable.ValueFactory getFactory(Class c, String codebase, ClassLoader l, String id) { return null; }
}
