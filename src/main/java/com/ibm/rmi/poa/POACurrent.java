/*
 * Serves as the server subcontract for POA objects, as the delegate of their servants, and as
 * PortableServer Current. An object key of subcontract 2 holds a four-byte POA id followed by the
 * object id; poa and oid split the key, and add hands out the POA ids that poas is keyed by.
 * dispatch finds the servant and records a Call for the thread around the invocation. The Current
 * and delegate queries read that Call back and raise NoContext or OBJ_ADAPTER when none is in
 * progress.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.*;

import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.NoContext;

/** Subcontract 2: dispatches POA calls under their manager; as delegate and POACurrent, tells the call in progress. */
public class POACurrent extends LocalObject
    implements org.omg.PortableServer.Current, ServerSubcontract, org.omg.PortableServer.portable.Delegate {
    record Call(POAImpl poa, byte[] oid, Servant servant) {
    }

    private static final ThreadLocal<Call> calls = new ThreadLocal<>();
    final com.ibm.rmi.iiop.ORB orb;
    final Map<Integer, POAImpl> poas = new java.util.concurrent.ConcurrentHashMap<>();
    private int nextId;

    public POACurrent() {
        this(null);
    }

    public POACurrent(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * synchronized so that no two POAs share an id; readers use the concurrent map without the
     * lock.
     */
    synchronized int add(POAImpl poa) {
        poas.put(nextId, poa);
        return nextId++;
    }

    /** null for a key another ORB instance made. */
    POAImpl poa(ObjectKey k) {
        // The first four key id bytes, read big-endian, give the POA id: id bytes 00 00 00 05 41
        // 42 name POA 5. A key of another subcontract or ORB instance gives null.
        return k == null || k.getSubcontractId() != 2 || k.getORBInstanceId() != orb.getInstanceId() ? null
            : poas.get(java.nio.ByteBuffer.wrap(k.getId()).getInt());
    }

    public static byte[] oid(ObjectKey k) {
        byte[] b = k.getId();
        // The object id is everything after the POA id; in the example above, bytes 41 42.
        return Arrays.copyOfRange(b, 4, b.length);
    }

    public Object createObjref(UserKey key, Object servant, Profile p) {
        throw new BAD_OPERATION("use a POA");
    }

    public void destroyObjref(Object servant) {
        throw new BAD_OPERATION("use a POA");
    }

    public java.lang.Object servantFor(ObjectKey k) {
        var p = poa(k);
        return p == null ? null : p.servant(oid(k));
    }

    public void dispatch(com.ibm.rmi.iiop.ServerRequestImpl r) {
        var p = poa(r.key);
        // The POA's manager is entered before the servant is looked up; a key of no POA of this
        // ORB skips it.
        if (p != null)
            p.manager.enter();
        var s = (Servant) servantFor(r.key);
        Call outer = calls.get();
        // With no servant the outer call stays, so the Current never names a null servant; the
        // finally restores the outer call even when invoke raises, returning a nested dispatch on
        // this thread to its caller's context.
        calls.set(s == null ? outer : new Call(p, oid(r.key), s));
        try {
            r.invoke(s);
        } finally {
            calls.set(outer);
        }
    }

    /**
     * The supplier picks the failure: NoContext for the Current operations, OBJ_ADAPTER for the
     * delegate ones.
     */
    private static <E extends Exception> Call context(java.util.function.Supplier<E> none) throws E {
        Call c = calls.get();
        if (c == null)
            throw none.get();
        return c;
    }

    public POA get_POA() throws NoContext {
        return context(NoContext::new).poa();
    }

    public byte[] get_object_id() throws NoContext {
        // Cloned so that a caller cannot alter the recorded id.
        return context(NoContext::new).oid().clone();
    }

    public org.omg.CORBA.ORB orb(Servant s) {
        return orb;
    }

    /** In a call on s, the reference called; else servant_to_reference in s's default POA. */
    public Object this_object(Servant s) {
        Call c = calls.get();
        try {
            // Servants compare by identity; a UserException from the POA surfaces as OBJ_ADAPTER.
            return c != null && c.servant() == s ? c.poa().ref(c.oid(), s) : s._default_POA().servant_to_reference(s);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA poa(Servant s) {
        // s is not consulted; the answer comes from the thread's call in progress.
        return context(() -> new OBJ_ADAPTER("no POA call in progress")).poa();
    }

    public byte[] object_id(Servant s) {
        return context(() -> new OBJ_ADAPTER("no POA call in progress")).oid().clone();
    }

    public POA default_POA(Servant s) {
        try {
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public boolean is_a(Servant s, String id) {
        // Every servant is a CORBA Object; other ids come from the servant's own interface list.
        return id.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(s._all_interfaces(null, null)).contains(id);
    }

    /** No POA of this ORB has s active. */
    public boolean non_existent(Servant s) {
        return poas.values().stream().noneMatch(p -> p.active(s));
    }

    public Object get_interface_def(Servant s) {
        throw new NO_IMPLEMENT("no interface repository");
    }
}
