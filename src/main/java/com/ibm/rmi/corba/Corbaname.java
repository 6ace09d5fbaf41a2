/*
 * Reuses Corbaloc to reach a naming context, then resolves the part after '#' in that context as a
 * stringified name.
 */
package com.ibm.rmi.corba;

/**
 * corbaname:<corbaloc addresses>[/key]#name: the name resolved in the naming context the corbaloc
 * part names (key "NameService" by default).
 */
public class Corbaname extends Corbaloc {
    private final String name;

    public Corbaname(String url) {
        super(location(url));
        int hash = url.indexOf('#');
        name = hash < 0 ? "" : decode(url.substring(hash + 1), url);
    }

    private static String location(String url) {
        // For "corbaname::h#a/b", loc is "corbaloc::h", which has no slash, so "/NameService" is
        // added.
        String loc = "corbaloc:" + url.substring(url.indexOf(':') + 1).split("#", 2)[0];
        return loc.indexOf('/') < 0 ? loc + "/NameService" : loc;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        var ctx = super.resolve(orb);
        // With no '#', or an empty name, the context itself is returned.
        if (name.isEmpty())
            return ctx;
        try {
            return org.omg.CosNaming.NamingContextExtHelper.narrow(ctx).resolve_str(name);
        } catch (org.omg.CORBA.UserException e) {
            throw bad("cannot resolve " + name + ": " + e);
        }
    }
}
