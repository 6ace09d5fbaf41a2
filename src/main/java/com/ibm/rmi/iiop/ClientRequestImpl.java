/*
 * Extends the IIOP output stream with what one outgoing request needs: writeRequestHeader writes
 * the GIOP and Request headers into this stream before the stub writes arguments, and the fields
 * hold the target, operation, request id and service contexts used when reading the reply. The
 * static helpers write a GIOP 1.2 target address and a service context list to any stream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientDelegate;

/** A request being sent: the GIOP Request its stub writes, and what its reply is read with. */
public class ClientRequestImpl extends IIOPOutputStream {
    public final ClientDelegate delegate;
    public final IOR target;
    public final String operation;
    public final boolean responseExpected;
    public final int requestId;
    /**
     * Must be complete before writeRequestHeader runs, since the header includes them.
     */
    public final java.util.List<ServiceContext> contexts = new java.util.ArrayList<>();
    public java.util.List<ServiceContext> replyContexts;
    public com.ibm.rmi.pi.Info info;

    public ClientRequestImpl(ORB orb, Connection c, ClientDelegate delegate, IOR target, String operation,
                             boolean responseExpected, int requestId) {
        super(orb, c, orb.getFragmentSize());
        this.delegate = delegate;
        this.target = target;
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.requestId = requestId;
    }

    /** With the service contexts collected. */
    public void writeRequestHeader(byte minor) {
        writeHeader(REQUEST, minor);
        // Before GIOP 1.2 the contexts come first and the target is a bare object key; 1.2 moves
        // the contexts after the operation.
        if (minor < 2) {
            writeContexts(this, contexts);
            write_ulong(requestId);
            write_boolean(responseExpected);
            // GIOP 1.1 has three reserved octets after response_expected.
            if (minor == 1)
                write_octet_array(new byte[3], 0, 3);
            Profile.writeOctets(this, target.getProfile().getObjectKeyObject().getBytes());
            write_string(operation);
            // An empty requesting principal, a zero-length octet sequence that 1.0 and 1.1 headers
            // still carry.
            write_long(0);
        } else {
            write_ulong(requestId);
            // GIOP 1.2 response flags: 3 asks for a reply, 0 for none.
            write_octet((byte) (responseExpected ? 3 : 0));
            write_octet_array(new byte[3], 0, 3);
            writeTarget(this, target, orb.getAddressingDisposition());
            write_string(operation);
            writeContexts(this, contexts);
            // The GIOP 1.2 request body starts on an 8-octet boundary.
            align(8);
        }
    }

    /** GIOP 1.2 TargetAddress: key, profile or IOR, as the disposition says. */
    public static void writeTarget(IIOPOutputStream out, IOR ior, short disposition) {
        out.write_short(disposition);
        if (disposition == 0)
            Profile.writeOctets(out, ior.getProfile().getObjectKeyObject().getBytes());
        else if (disposition == 1)
            ior.getProfile().write(out);
        else {
            // Reference address: selected profile index 0, then the whole IOR.
            out.write_ulong(0);
            ior.write(out);
        }
    }

    public static void writeContexts(org.omg.CORBA.portable.OutputStream out, java.util.List<ServiceContext> l) {
        out.write_long(l.size());
        for (ServiceContext sc : l) {
            out.write_ulong(sc.getId());
            Profile.writeOctets(out, sc.getData());
        }
    }
}
