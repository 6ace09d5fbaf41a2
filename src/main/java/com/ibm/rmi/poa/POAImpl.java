/*
 * Keeps a tree of POAs that all share the POACurrent sc, which registers each one and hands back
 * its int id. Each POA keeps an active object map from object ids to servants, with the ids
 * wrapped in ByteBuffers so that equal bytes match. Policies are held as an int per policy type,
 * read from proxy Policy objects whose PolicyHandler carries the type and value; create_POA
 * accepts only these proxies. Activation makes sc the servant's delegate. Deactivation and destroy
 * purge the servant's cached tie stub, and sc.poa(key) maps a reference's key back to this POA.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.*;

import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

/** A POA; its keys hold its id, unique in the ORB so its references end with it, then the object id. */
public class POAImpl extends LocalObject implements POA {
    /** Indexes (policy type - 16) in policies of those that may vary; 0 is UNIQUE_ID, USER_ID, IMPLICIT_ACTIVATION. */
    private static final int UNIQUENESS = 2, ASSIGNMENT = 3, IMPLICIT = 4;

    /**
     * Shared by every POA of the ORB: it gives out ids, maps keys back to POAs, and becomes each
     * activated servant's delegate.
     */
    private final POACurrent sc;
    private final String name;
    private final POAImpl parent;
    final POAManagerImpl manager;
    /**
     * One int per policy type 0..6; 1 at UNIQUENESS, ASSIGNMENT or IMPLICIT means MULTIPLE_ID,
     * SYSTEM_ID or NO_IMPLICIT_ACTIVATION, and the other four types only ever hold 0.
     */
    private final int[] policies;
    private final int id;
    private final Map<String, POAImpl> children = new HashMap<>();
    /**
     * Keys wrap cloned id arrays, and ByteBuffer equality compares the remaining bytes, so a fresh
     * wrap of equal bytes finds the entry.
     */
    private final Map<ByteBuffer, Servant> servants = new HashMap<>();
    /**
     * Counter behind system ids; it only grows and is used under this POA's lock.
     */
    private long nextId;

    private POAImpl(POACurrent sc, String name, POAImpl parent, POAManagerImpl manager, int... policies) {
        this.sc = sc;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.policies = policies;
        // Registration happens inside the constructor, so sc can reach the POA before the caller
        // stores it; the id returned here prefixes every key this POA makes.
        id = sc.add(this);
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        // Root policies: UNIQUE_ID, SYSTEM_ID and IMPLICIT_ACTIVATION, so servant_to_reference
        // activates a servant that is not yet active.
        return new POAImpl((POACurrent) orb.getSubcontractRegistry().getServerSubcontract(2), "RootPOA", null,
            new POAManagerImpl(), 0, 0, 0, 1, 0, 0, 0);
    }

    /** Starts the listener, whose profile the references carry. */
    public void initializeTemplateProfile() {
        sc.orb.getTransport().initTransports();
    }

    /** Only UNIQUE_ID/MULTIPLE_ID, USER_ID/SYSTEM_ID and IMPLICIT/NO_IMPLICIT_ACTIVATION may vary. */
    public synchronized POA create_POA(String name, POAManager manager, Policy[] given) throws AdapterAlreadyExists, InvalidPolicy {
        if (children.containsKey(name))
            throw new AdapterAlreadyExists();
        // Child defaults: SYSTEM_ID and NO_IMPLICIT_ACTIVATION, with every other slot at 0.
        int[] p = {0, 0, 0, 1, 1, 0, 0};
        for (short i = 0; i < given.length; i++) {
            // Only proxies made by the create_*_policy methods below carry a PolicyHandler; any
            // other Policy gives InvalidPolicy with its index i.
            var h = Proxy.isProxyClass(given[i].getClass()) ? Proxy.getInvocationHandler(given[i]) : null;
            // Each policy overwrites its slot, so a later one of the same type wins. A nonzero
            // value outside UNIQUENESS..IMPLICIT fails, and so does IMPLICIT_ACTIVATION with
            // USER_ID (a sum of 0), checked after every policy: both [USER_ID,
            // IMPLICIT_ACTIVATION] and the reverse order fail at index 1.
            if (!(h instanceof PolicyHandler q) || (p[q.type()] = q.value()) != 0 && (q.type() < UNIQUENESS || q.type() > IMPLICIT) || p[IMPLICIT] + p[ASSIGNMENT] == 0)
                throw new InvalidPolicy(i);
        }
        // A null manager gives the child a new one of its own, which starts HOLDING.
        var poa = new POAImpl(sc, name, this, manager != null ? (POAManagerImpl) manager : new POAManagerImpl(), p);
        // The name check and the put run under the same lock, so two threads cannot add the same
        // name.
        children.put(name, poa);
        return poa;
    }

    public synchronized POA find_POA(String name, boolean activate) throws AdapterNonExistent {
        POA poa = children.get(name);
        if (poa == null)
            throw new AdapterNonExistent();
        return poa;
    }

    public void destroy(boolean etherealize, boolean wait) {
        // the_children returns a copy, so children removing themselves from this map under this
        // lock do not disturb the loop; children go before this POA's own entries.
        for (POA c : the_children())
            c.destroy(etherealize, wait);
        // Drops this POA from sc's table by its id.
        sc.poas.remove(id);
        if (parent != null)
            synchronized (parent) {
                parent.children.remove(name);
            }
        synchronized (this) {
            // Cached tie stubs of every servant are purged before the map is emptied.
            servants.values().forEach(com.ibm.rmi.util.Utility::purgeStubForTie);
            servants.clear();
        }
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public synchronized POA[] the_children() {
        return children.values().toArray(new POA[0]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public byte[] id() {
        // Four big-endian bytes: id 3 gives {0,0,0,3}, the same prefix create_reference_with_id
        // writes.
        return ByteBuffer.allocate(4).putInt(id).array();
    }

    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        // 0 here is USER_ID, under which the caller must supply the id.
        if (policies[ASSIGNMENT] == 0)
            throw new WrongPolicy();
        // Under UNIQUE_ID a servant may hold only one id; containsValue scans the whole map.
        if (policies[UNIQUENESS] == 0 && servants.containsValue(s))
            throw new ServantAlreadyActive();
        return add(newId(), s);
    }

    public synchronized void activate_object_with_id(byte[] oid, Servant s) throws ServantAlreadyActive, ObjectAlreadyActive {
        // The given id is taken as is; newId skips ids already active, so system ids never collide
        // with it.
        if (servants.containsKey(key(oid)))
            throw new ObjectAlreadyActive();
        if (policies[UNIQUENESS] == 0 && servants.containsValue(s))
            throw new ServantAlreadyActive();
        add(oid, s);
    }

    private byte[] add(byte[] oid, Servant s) {
        // The clone keeps later changes to the caller's array from altering the key; the caller
        // gets its own array back.
        servants.put(key(oid.clone()), s);
        // Calls on the servant then go through sc.
        s._set_delegate(sc);
        return oid;
    }

    private byte[] newId() {
        byte[] oid;
        // Minimal big-endian two's-complement bytes: 1 gives {1}, 128 gives {0,-128} and 256 gives
        // {1,0}. The loop skips ids already active, such as one a caller activated by hand.
        do
            oid = java.math.BigInteger.valueOf(++nextId).toByteArray();
        while (servants.containsKey(key(oid)));
        return oid;
    }

    private static ByteBuffer key(byte[] oid) {
        // No copy is made, so the wrap holds only while the array is unchanged; lookups rely on
        // that, and add clones before storing.
        return ByteBuffer.wrap(oid);
    }

    public synchronized void deactivate_object(byte[] oid) throws ObjectNotActive {
        // id_to_servant throws ObjectNotActive before anything is removed, so an unknown id
        // changes nothing.
        com.ibm.rmi.util.Utility.purgeStubForTie(id_to_servant(oid));
        servants.remove(key(oid));
    }

    public synchronized Object create_reference(String type) throws WrongPolicy {
        if (policies[ASSIGNMENT] == 0)
            throw new WrongPolicy();
        // Makes a reference for a fresh system id without activating any servant under it.
        return create_reference_with_id(newId(), type);
    }

    public Object create_reference_with_id(byte[] oid, String type) {
        // Key is the 4-byte POA id followed by oid: id 3 with oid {1} gives {0,0,0,3,1}. No
        // servant needs to be active.
        byte[] k = ByteBuffer.allocate(4 + oid.length).putInt(id).put(oid).array();
        return sc.orb.IORToObject(new com.ibm.rmi.IOR(sc.orb, type, sc.orb.getTransport().getServerIIOPProfile(), new ObjectKey(2, sc.orb.getInstanceId(), k)));
    }

    Object ref(byte[] oid, Servant s) {
        // The type id is the first repository id the servant reports for this POA and oid.
        return create_reference_with_id(oid, s._all_interfaces(this, oid)[0]);
    }

    /** Needs UNIQUE_ID or IMPLICIT_ACTIVATION, which activates a servant not active, or any under MULTIPLE_ID. */
    public synchronized byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        // A sum of 2 is MULTIPLE_ID with NO_IMPLICIT_ACTIVATION, where no id can be found or made.
        if (policies[UNIQUENESS] + policies[IMPLICIT] == 2)
            throw new WrongPolicy();
        // Under UNIQUE_ID the existing id comes back as a copy, so the caller cannot change the
        // map's key; under MULTIPLE_ID this scan never matches.
        for (var e : servants.entrySet())
            if (e.getValue() == s && policies[UNIQUENESS] == 0)
                return e.getKey().array().clone();
        // Under NO_IMPLICIT_ACTIVATION a servant that is not active is an error.
        if (policies[IMPLICIT] != 0)
            throw new ServantNotActive();
        // Implicit activation: under MULTIPLE_ID every call makes a new id. On a fresh root POA
        // the first call activates the servant as {1}, and later calls return {1}.
        return add(newId(), s);
    }

    public synchronized Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        return ref(servant_to_id(s), s);
    }

    public Servant reference_to_servant(Object ref) throws ObjectNotActive, WrongAdapter {
        return id_to_servant(reference_to_id(ref));
    }

    public byte[] reference_to_id(Object ref) throws WrongAdapter {
        try {
            // Any RuntimeException on this path, such as a ClassCastException for a foreign
            // reference or an NPE for null, ends as WrongAdapter.
            var k = ((ClientSubcontract) ((org.omg.CORBA.portable.ObjectImpl) ref)
                ._get_delegate()).marshal().getProfile().getObjectKeyObject();
            // Only a key that sc maps to this very POA counts; a reference made by a sibling POA
            // is WrongAdapter.
            if (sc.poa(k) == this)
                return POACurrent.oid(k);
        } catch (RuntimeException e) {
            // not a reference of this ORB
        }
        throw new WrongAdapter();
    }

    public synchronized Servant id_to_servant(byte[] oid) throws ObjectNotActive {
        Servant s = servant(oid);
        if (s == null)
            throw new ObjectNotActive();
        return s;
    }

    public synchronized Object id_to_reference(byte[] oid) throws ObjectNotActive {
        return ref(oid, id_to_servant(oid));
    }

    /**
     * Returns null instead of throwing when the id is not active.
     */
    synchronized Servant servant(byte[] oid) {
        return servants.get(key(oid));
    }

    synchronized boolean active(Servant s) {
        return servants.containsValue(s);
    }

    // This POA has no servant manager, default servant or adapter activator.

    public ServantManager get_servant_manager() throws WrongPolicy {
        throw new WrongPolicy();
    }

    public void set_servant_manager(ServantManager m) throws WrongPolicy {
        throw new WrongPolicy();
    }

    public Servant get_servant() throws WrongPolicy {
        throw new WrongPolicy();
    }

    public void set_servant(Servant s) throws WrongPolicy {
        throw new WrongPolicy();
    }

    public AdapterActivator the_activator() {
        throw new NO_IMPLEMENT("no adapter activators");
    }

    public void the_activator(AdapterActivator a) {
        throw new NO_IMPLEMENT("no adapter activators");
    }

    /** The handler of a policy, a proxy of its interface. */
    record PolicyHandler(int type, java.lang.Object v, int value) implements InvocationHandler {
        /**
         * Dispatches by method name: value returns the value object; policy_type adds the index to
         * THREAD_POLICY_ID, so IMPLICIT 4 gives 20; copy returns the same proxy; destroy does
         * nothing. Anything else, such as equals, hashCode or toString, runs on the record.
         */
        public java.lang.Object invoke(java.lang.Object p, Method m, java.lang.Object[] a) throws Throwable {
            return switch (m.getName()) {
                case "value" -> v;
                case "policy_type" -> type + THREAD_POLICY_ID.value;
                case "copy" -> p;
                case "destroy" -> null;
                default -> m.invoke(this, a);
            };
        }
    }

    private static <T> T policy(Class<T> c, int type, java.lang.Object v, int value) {
        // create_POA later recovers the handler through Proxy.getInvocationHandler, which is how
        // it tells these proxies from other policies.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, new PolicyHandler(type, v, value)));
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return policy(ThreadPolicy.class, 0, v, v.value());
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return policy(LifespanPolicy.class, 1, v, v.value());
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return policy(IdUniquenessPolicy.class, UNIQUENESS, v, v.value());
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return policy(IdAssignmentPolicy.class, ASSIGNMENT, v, v.value());
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return policy(ImplicitActivationPolicy.class, IMPLICIT, v, v.value());
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        // create_POA accepts types 5 and 6 only with value 0.
        return policy(ServantRetentionPolicy.class, 5, v, v.value());
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return policy(RequestProcessingPolicy.class, 6, v, v.value());
    }
}
