/*
 * Carries requests for one object reference: the ORB's client GIOP layer builds each request
 * against target(), which is the IOR set by forward or else the original one. An optional
 * LocateRequest runs before the first request after creation and again after each forward. A
 * RemarshalException retry, as in is_a, builds a new request, so the retry reaches the new target.
 * Colocated calls skip the wire through servant_preinvoke and servant_postinvoke, which must be
 * paired because they set and clear the ORB's proxy-servant state.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;

/** A reference's delegate: requests go to its IOR or a forward's target. */
public class ClientDelegate extends org.omg.CORBA_2_3.portable.Delegate implements com.ibm.CORBA.iiop.ClientSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final IOR ior;
    /**
     * Volatile so a forward set by one thread is seen by requests on other threads.
     */
    private volatile IOR forward;
    /**
     * True once a locate of the current target has succeeded; forward resets it so the new target
     * is located again.
     */
    private volatile boolean located;

    public ClientDelegate(com.ibm.rmi.iiop.ORB orb, IOR ior) {
        this.orb = orb;
        this.ior = ior;
    }

    public com.ibm.CORBA.iiop.IOR marshal() {
        return ior;
    }

    /** Where requests go now. */
    public IOR target() {
        IOR f = forward;
        // Read once so the null test and the result use the same value.
        return f != null ? f : ior;
    }

    public void forward(IOR to) {
        forward = to;
        located = false;
    }

    /** With enableLocateRequest, a LocateRequest goes before the first request. */
    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        if (orb.getLocateRequest() && !located) {
            // A result of 0 means no object was found; the error carries the original IOR's text,
            // not the forward's.
            if (orb.getClientGIOP().locate(this) == 0)
                throw new org.omg.CORBA.OBJECT_NOT_EXIST(ior.toString(), 0, CompletionStatus.COMPLETED_NO);
            located = true;
        }
        return orb.getClientGIOP().createRequest(this, operation, responseExpected);
    }

    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream out)
        throws ApplicationException, RemarshalException {
        // The stream must be the one request built, as it is cast to ClientRequestImpl.
        return orb.getClientGIOP().invoke((ClientRequestImpl) out);
    }

    /** Replies hold no pooled buffer. */
    public void releaseReply(org.omg.CORBA.Object self, org.omg.CORBA.portable.InputStream in) {
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new org.omg.CORBA.NO_IMPLEMENT("no interface repository", 0, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    /** Java collects references. */
    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id) {
        // These two ids are answered without a remote call.
        if (id.equals(ior.getTypeId()) || id.equals("IDL:omg.org/CORBA/Object:1.0"))
            return true;
        while (true) {
            try {
                org.omg.CORBA.portable.OutputStream out = request(self, "_is_a", true);
                out.write_string(id);
                return invoke(self, out).read_boolean();
            } catch (RemarshalException e) {
                // sent again to where the forward points
            } catch (ApplicationException e) {
                // A user exception from _is_a is reported as UNKNOWN with its repository id; the
                // call reached the server, hence COMPLETED_MAYBE.
                throw new org.omg.CORBA.UNKNOWN(e.getId(), 0, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /** A LocateRequest that finds no object. */
    public boolean non_existent(org.omg.CORBA.Object self) {
        return orb.getClientGIOP().locate(this) == 0;
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Only another ClientDelegate reference can match, and both sides compare their original
        // IORs, ignoring any forward.
        return other instanceof org.omg.CORBA.portable.ObjectImpl
            && ((org.omg.CORBA.portable.ObjectImpl) other)._get_delegate() instanceof ClientDelegate
            && ior.isEquivalent(((ClientDelegate) ((org.omg.CORBA.portable.ObjectImpl) other)._get_delegate()).ior);
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        com.ibm.CORBA.iiop.Profile p = ior.getProfile();
        // The hash of host, port and object key is masked to an unsigned 32-bit value and then
        // reduced into 0..max; long arithmetic keeps max + 1 from overflowing when max is
        // Integer.MAX_VALUE. For h = 10 and max = 3 the result is 10 % 4 = 2.
        long h = java.util.Objects.hash(p.getHost(), p.getPort(), p.getObjectKeyObject()) & 0xffffffffL;
        return (int) (h % ((long) max + 1));
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        return create_request(self, null, operation, orb.create_list(0), null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String operation,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        return create_request(self, ctx, operation, args, result, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String operation,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList exceptions, org.omg.CORBA.ContextList contexts) {
        return new RequestImpl(orb, self, ctx, operation, args, result, exceptions, contexts);
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    /** With noLocalCopies, stubs call a colocated servant directly. */
    public boolean is_local(org.omg.CORBA.Object self) {
        return orb.noLocalCopies() && orb.isLocal(target());
    }

    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
        // The servant is looked up by the current target's object key; a servant of another type,
        // or none, gives null, which tells the stub to make a remote call.
        Object servant = orb.servantFor(target().getProfile().getObjectKeyObject());
        if (!expectedType.isInstance(servant))
            return null;
        com.ibm.CORBA.iiop.ServantObject so = new com.ibm.CORBA.iiop.ServantObject();
        so.servant = servant;
        orb.setProxyServantInvoke(so);
        return so;
    }

    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servant) {
        orb.clearProxyServantInvoke();
    }
}
