package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import java.applet.Applet;
import java.util.Properties;

/** Starts ORBs as users do and destroys them after each test. */
public abstract class Orbs {
    private final java.util.List<ORB> orbs = new java.util.ArrayList<>();

    /** from: String[] args or an Applet; kv: com.ibm.CORBA settings without that prefix. */
    ORB init(Object from, String... kv) {
        var p = new Properties();
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        for (int i = 0; i < kv.length; i += 2)
            p.put("com.ibm.CORBA." + kv[i], kv[i + 1]);
        var o = (ORB) (from instanceof Applet ? ORB.init((Applet) from, p) : ORB.init((String[]) from, p));
        orbs.add(o);
        return o;
    }

    @org.junit.After
    public void destroy() {
        orbs.forEach(ORB::destroy);
    }
}
