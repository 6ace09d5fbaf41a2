/*
 * Keeps servants in a concurrent map keyed by ObjectKey, built from this subcontract's id, the ORB
 * instance id and an object id. createObjref registers the servant and makes it a reference by
 * giving it a ClientDelegate that holds an IOR for its first repository id. servantFor and
 * dispatch look servants up by the key of an incoming request, and destroyObjref drops the mapping
 * and gives the servant the ORB's disconnected delegate.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.portable.ObjectImpl;

/** Server subcontract 0, used by connect: servants by object key. */
public class ServerDelegate implements ServerSubcontract {
    protected final com.ibm.rmi.iiop.ORB orb;
    private final int id;
    protected final java.util.Map<ObjectKey, Object> servants = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextId = new java.util.concurrent.atomic.AtomicLong();

    public ServerDelegate(com.ibm.rmi.iiop.ORB orb, int id) {
        this.orb = orb;
        this.id = id;
    }

    /** A null user key makes a new object id; the servant's delegate holds the reference. */
    public org.omg.CORBA.Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) {
        ObjectImpl s = (ObjectImpl) servant;
        // A fresh id is the counter's minimal two's-complement bytes: 1 gives {1} and 128 gives
        // {0, -128}. A repeated user key replaces the earlier servant.
        byte[] oid = key != null ? key.getBytes() : java.math.BigInteger.valueOf(nextId.incrementAndGet()).toByteArray();
        ObjectKey okey = new ObjectKey(id, orb.getInstanceId(), oid);
        servants.put(okey, s);
        s._set_delegate(new ClientDelegate(orb, new IOR(orb, s._ids()[0], profile, okey)));
        return s;
    }

    public void destroyObjref(org.omg.CORBA.Object servant) {
        // Removes one mapping whose value is this servant.
        servants.values().remove(servant);
        ((ObjectImpl) servant)._set_delegate(orb.getDisconnectedDelegate());
    }

    public Object servantFor(ObjectKey key) {
        return servants.get(key);
    }

    public void dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        // The servant passed is null when no mapping has the key.
        request.invoke(servantFor(request.key));
    }
}
