/*
 * Publishes objects in the inherited servants table, keyed by the service name's ISO-8859-1 bytes.
 * An incoming request whose object key has exactly those bytes reaches the object.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;

/**
 * Services published under INS keys such as "INIT" or "NameService": a request whose object key is
 * the service's name goes to the published object.
 */
public class INSRegistry extends ServerDelegate {
    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        super(orb, -1);
    }

    public void registerService(String key, org.omg.CORBA.Object obj) {
        servants.put(new ObjectKey(key.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)), obj);
    }
}
