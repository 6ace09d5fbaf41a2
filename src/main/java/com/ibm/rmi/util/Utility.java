package com.ibm.rmi.util;

// PLACEHOLDER: issue 4 fills this in.
public final class Utility {
    public static void purgeStubForTie(Object o) { }
    public static org.omg.CORBA.portable.ValueFactory getFactory(Class c, String codebase, ClassLoader l, String id) { return null; }
}
