/*
 * Turns a stringified IOR, or one already parsed, into an object reference when resolve is called.
 * If the reference points at a servant of the same ORB, the stub already kept for that servant is
 * reused when it targets an equivalent IOR. Otherwise a new Stub with a ClientDelegate is built.
 * Stub supplies the repository id the reference reports.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;

/** A stringified IOR, or an IOR in hand, and the reference it stands for. */
public class IorURL implements com.ibm.CORBA.iiop.ObjectURL {
    private String str;
    private IOR ior;

    public IorURL(String str) {
        this.str = str;
    }

    public IorURL(com.ibm.CORBA.iiop.IOR ior, ORB orb) {
        this.ior = (IOR) ior;
    }

    public boolean isIOR() {
        return true;
    }

    /** null for the null IOR; the stub kept for a servant of this ORB when it is this reference; else a new stub. */
    public org.omg.CORBA.Object resolve(ORB orb) {
        var o = (com.ibm.rmi.iiop.ORB) orb;
        // When only a string was given, it is parsed again on each resolve call.
        IOR ior = this.ior != null ? this.ior : IOR.parse(o, str);
        if (ior.isNull())
            return null;
        var servant = o.isLocal(ior) ? o.servantFor(ior.getProfile().getObjectKeyObject()) : null;
        var kept = servant == null ? null
            : com.ibm.rmi.util.Utility.stubForTie(servant, () -> new Stub(o, ior));
        // The kept stub is returned only if its delegate targets an IOR equivalent to this one. A
        // servant reached through a different IOR gets a new stub.
        return kept != null && ior.isEquivalent(((ClientDelegate) kept._get_delegate()).target()) ? kept : new Stub(o, ior);
    }

    /** A reference of any interface, narrowed by its type's helper. */
    static class Stub extends org.omg.CORBA.portable.ObjectImpl {
        private final String[] ids;

        Stub(com.ibm.rmi.iiop.ORB orb, IOR ior) {
            // An IOR with an empty type id reports the base CORBA Object repository id instead.
            ids = new String[] {ior.getTypeId().isEmpty() ? "IDL:omg.org/CORBA/Object:1.0" : ior.getTypeId()};
            _set_delegate(new ClientDelegate(orb, ior));
        }

        public String[] _ids() {
            return ids;
        }
    }
}
