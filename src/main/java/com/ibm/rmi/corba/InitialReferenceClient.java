/*
 * Resolves initial-reference names by trying sources in a fixed order: the registered map,
 * explicit -ORBInitRef entries, a URL built from the default init ref, the services properties
 * file, and finally a remote "get" on the bootstrap server. Listing merges names from all these
 * sources into one insertion-ordered set, so each name appears once. Command-line arguments win
 * over properties only if setDefaultRefs runs before setDefaultRefsFromProperties, because the
 * properties pass only fills gaps. The ORB supplies string_to_object, the bootstrap host and port,
 * and INS publishing.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import java.net.URL;
import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;

/**
 * An ORB's initial references, looked up in turn: those registered, the -ORBInitRef and
 * -ORBDefaultInitRef arguments and ORB.init properties, the InitialReferencesURL file, then the
 * bootstrap server at BootstrapHost:BootstrapPort.
 */
public class InitialReferenceClient {
    private static final String INIT_REF = "org.omg.CORBA.ORBInitRef.";

    private final ORB orb;
    /**
     * A ConcurrentHashMap, so putIfAbsent lets only one of several threads registering the same id
     * succeed.
     */
    final Map<String, Object> registered = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> initRefs = new TreeMap<>();
    private String defaultInitRef;
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    /** Also published as the INS service of that name unless a LocalObject. */
    public void register_initial_reference(String id, Object obj) throws InvalidName {
        if (obj == null)
            throw new BAD_PARAM("null initial reference " + id, 1330446360, CompletionStatus.COMPLETED_NO);
        // The null and empty checks come first because ConcurrentHashMap rejects null keys.
        // putIfAbsent checks and inserts in one step, so a second registration of an id throws
        // InvalidName and leaves the first object in place.
        if (id == null || id.isEmpty() || registered.putIfAbsent(id, obj) != null)
            throw new InvalidName(id);
        // Publishing happens only after the map has accepted the id.
        orb.publishINSService(id, obj);
    }

    public Object resolve_initial_references(String id) throws InvalidName {
        var o = registered.get(id);
        if (o != null)
            return o;
        String url = initRefs.get(id);
        // With defaultInitRef "corbaloc::h:2809" and id "NameService", the URL becomes
        // "corbaloc::h:2809/NameService".
        if (url == null && defaultInitRef != null)
            url = defaultInitRef + "/" + id;
        if (url == null)
            url = services().getProperty(id);
        // The bootstrap server is asked only when every local source misses. A miss there throws
        // InvalidName.
        return url != null ? orb.string_to_object(url) : resolve_initial_references_remote(id, bootstrap());
    }

    public String[] list_initial_services() {
        var names = new LinkedHashSet<>(registered.keySet());
        names.addAll(initRefs.keySet());
        names.addAll(services().stringPropertyNames());
        // The bootstrap server is always queried, so listing contacts the network. An unreachable
        // server adds no names instead of failing the call.
        names.addAll(Arrays.asList(list_initial_services_remote(bootstrap())));
        return names.toArray(new String[0]);
    }

    /** The reference get(id) answers from the first of these bootstrap servers (object URLs) that replies. */
    public Object resolve_initial_references_remote(String id, String[] defaultRefs) throws InvalidName {
        var in = ask("get", id, defaultRefs);
        // Both a missing reply, meaning every server failed, and a null object in the reply end as
        // InvalidName.
        var o = in == null ? null : in.read_Object();
        if (o == null)
            throw new InvalidName(id);
        return o;
    }

    public String[] list_initial_services_remote(String[] defaultRefs) {
        var in = ask("list", null, defaultRefs);
        return in == null ? new String[0] : StringSeqHelper.read(in);
    }

    /** Calls op (with the name, if any) on each server in turn; the first reply, or null. */
    private InputStream ask(String op, String id, String[] servers) {
        // Each failure is traced and the next server is tried. The return inside the try means no
        // later server is contacted after one replies.
        for (String s : servers) {
            try {
                var o = (org.omg.CORBA.portable.ObjectImpl) orb.string_to_object(s);
                var out = o._request(op, true);
                if (id != null)
                    out.write_string(id);
                return o._invoke(out);
            } catch (Exception e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINE, "Bootstrap server ", s, ": ", e, getClass().getName(), "ask");
            }
        }
        return null;
    }

    private String[] bootstrap() {
        String h = orb.getBootstrapHost();
        // A host containing ':' is taken as IPv6 and bracketed: host "::1" with port 2809 gives
        // "corbaloc:iiop:[::1]:2809/INIT".
        return new String[] {"corbaloc:iiop:" + (h.indexOf(':') < 0 ? h : "[" + h + "]") + ":" + orb.getBootstrapPort() + "/INIT"};
    }

    /** The InitialReferencesURL file's name=object URL lines, read afresh. */
    private Properties services() {
        // Returns empty Properties when no URL is set or reading fails. The IOException goes to
        // FFDC, not to the caller.
        var p = new Properties();
        if (servicesURL != null) {
            try (var in = servicesURL.openStream()) {
                p.load(in);
            } catch (java.io.IOException e) {
                Trc.ffdc(e, getClass().getName(), "services");
            }
        }
        return p;
    }

    /** -ORBInitRef Name=URL and -ORBDefaultInitRef URL; these win over the same properties. */
    public void setDefaultRefs(String[] args) {
        // Scans adjacent pairs, so a flag in the last slot has no value and is skipped. A later
        // -ORBInitRef for the same name replaces an earlier one.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            String v = args[i + 1];
            // indexOf('=') > 0 requires a non-empty name, so "=x" is ignored.
            // "NameService=corbaloc::h/NameService" maps NameService to everything after the first
            // '='.
            if (v != null && "-ORBInitRef".equals(args[i]) && v.indexOf('=') > 0)
                initRefs.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
            else if (v != null && "-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = v;
        }
    }

    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null)
            return;
        // putIfAbsent and the null check on defaultInitRef keep values already set from arguments.
        // A property named org.omg.CORBA.ORBInitRef.X supplies the URL for X.
        for (String k : props.stringPropertyNames())
            if (k.startsWith(INIT_REF))
                initRefs.putIfAbsent(k.substring(INIT_REF.length()), props.getProperty(k));
        if (defaultInitRef == null)
            defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
    }

    public URL getServicesURL() {
        return servicesURL;
    }

    public void setServicesURL(URL url) {
        servicesURL = url;
    }
}
