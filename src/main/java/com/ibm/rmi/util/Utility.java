package com.ibm.rmi.util;

// PLACEHOLDER: issue 4 fills in purgeStubForTie.
public final class Utility {
    public static void purgeStubForTie(Object o) { }

    /**
     * The {@code <Name>DefaultFactory} of a value type, Name being c's class name or else the one in an RMI: or IDL:
     * repository id (any other id is taken as the name); MARSHAL when there is none.
     */
    public static org.omg.CORBA.portable.ValueFactory getFactory(Class c, String codebase, ClassLoader l, String id) {
        try {
            String name = id;
            if (c != null)
                name = c.getName();
            else if (id.startsWith("RMI:"))
                name = id.substring(4, id.indexOf(':', 4));
            else if (id.startsWith("IDL:"))
                name = id.substring(4, id.lastIndexOf(':')).replaceFirst("^omg\\.org/", "org/omg/").replace('/', '.');
            return (org.omg.CORBA.portable.ValueFactory) javax.rmi.CORBA.Util.loadClass(name + "DefaultFactory", codebase, l)
                .getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            throw new org.omg.CORBA.MARSHAL("No value factory for " + id + ": " + e);
        }
    }
}
