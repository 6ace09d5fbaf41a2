package com.ibm.rmi.corba;

import org.omg.CORBA.ORBPackage.InvalidName;

// PLACEHOLDER: issue 8 completes this.
public class InitialReferenceClient {
    private final ORB orb;
    private final java.util.Map<String, org.omg.CORBA.Object> registered = new java.util.concurrent.ConcurrentHashMap<>();
    private java.net.URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        if (id == null || id.isEmpty() || registered.containsKey(id))
            throw new InvalidName(id);
        registered.put(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        org.omg.CORBA.Object o = registered.get(id);
        if (o == null)
            throw new InvalidName(id);
        return o;
    }

    public String[] list_initial_services() {
        return registered.keySet().toArray(new String[0]);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] defaultRefs) throws InvalidName {
        throw new InvalidName(id);
    }

    public String[] list_initial_services_remote(String[] defaultRefs) {
        return new String[0];
    }

    public void setDefaultRefs(String[] args) {
    }

    public void setDefaultRefsFromProperties(java.util.Properties props) {
    }

    public java.net.URL getServicesURL() {
        return servicesURL;
    }

    public void setServicesURL(java.net.URL url) {
        servicesURL = url;
    }

    /** The registered references that are not LocalObjects. */
    java.util.Map<String, org.omg.CORBA.Object> remoteServices() {
        java.util.Map<String, org.omg.CORBA.Object> m = new java.util.TreeMap<>();
        registered.forEach((k, v) -> { if (!(v instanceof org.omg.CORBA.LocalObject)) m.put(k, v); });
        return m;
    }
}
