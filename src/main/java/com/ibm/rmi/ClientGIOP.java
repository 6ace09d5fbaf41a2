/*
 * Drives the client side of GIOP for both remote and colocated targets. createRequest connects,
 * negotiates code sets once per connection, adds first-request contexts, lets interceptors see the
 * request and writes the header; invoke then sends it through exchange and decodes the reply
 * header, turning non-success statuses into exceptions or remarshal requests. locate builds and
 * sends a LocateRequest along the same path. Request ids come from one counter shared by requests
 * and locate requests.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.concurrent.CompletableFuture;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;

/** Sends requests and locate requests and reads their replies. */
public class ClientGIOP {
    private final ORB orb;
    /**
     * Starts at zero, so the first id handed out is 1; it is shared by all threads using this
     * ClientGIOP.
     */
    private final java.util.concurrent.atomic.AtomicInteger requestIds = new java.util.concurrent.atomic.AtomicInteger();

    public ClientGIOP(ORB orb) {
        this.orb = orb;
    }

    /** The connection's contexts go on its first request. */
    public ClientRequestImpl createRequest(ClientDelegate d, String operation, boolean responseExpected) {
        IOR ior = d.target();
        // A null connection marks a colocated target; exchange later dispatches such requests
        // in-process.
        Connection c = orb.isLocal(ior) ? null : connect(ior);
        // Code sets are negotiated lazily and stored on the connection, so later requests over it
        // reuse the result.
        if (c != null && c.codeSets == null)
            c.codeSets = orb.getCodeSetComponentInfo().negotiate(serverCodeSets(ior));
        ClientRequestImpl r = new ClientRequestImpl(orb, c, d, ior, operation, responseExpected, requestIds.incrementAndGet());
        // The CODE_SETS context carries the negotiated char set then wchar set, the same order
        // negotiate returns.
        if (c != null && c.sendContexts()) {
            r.contexts.add(new ServiceContext(Connection.CODE_SETS, orb.encapsulate(out -> {
                out.write_ulong(c.codeSets[0]);
                out.write_ulong(c.codeSets[1]);
            })));
            r.contexts.add(orb.getPartnerServiceCtx());
        }
        // If an interceptor asks for a retry, the request is rebuilt from scratch with a fresh id
        // and connection lookup.
        if (orb.getInterceptorManagerWithoutStateCheck().sendRequest(r))
            return createRequest(d, operation, responseExpected);
        // The header is written only after the interceptors have seen the request.
        r.writeRequestHeader(minor(ior));
        return r;
    }

    /**
     * With no TAG_CODE_SETS component the server is assumed to use ISO 8859-1 for char and UTF-16
     * for wchar.
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo serverCodeSets(IOR ior) {
        byte[] cs = ior.getProfile().getComponent(Profile.TAG_CODE_SETS);
        return cs == null ? new CodeSetComponentInfo(com.ibm.rmi.iiop.CodeSetMapping.ISO_8859_1, com.ibm.rmi.iiop.CodeSetMapping.UTF_16)
            : CodeSetComponentInfo.read(orb.encapsulationStream(cs));
    }

    private byte minor(IOR ior) {
        // Uses the profile's GIOP minor, or 2 for a non-IIOP profile, capped by the ORB maximum: a
        // minor-2 profile with a maximum of 1 gives 1.
        return (byte) Math.min(ior.getProfile().isIIOP() ? ior.getProfile().getMinor() : 2, orb.getMaxGIOPMinor());
    }

    /** The first profile that answers; RequestRetriesCount more tries. */
    private Connection connect(IOR ior) {
        org.omg.CORBA.COMM_FAILURE failure = null;
        // With RequestRetriesCount 2 there are three rounds, each trying every profile in order,
        // with a delay before the second and third.
        for (int attempt = 0; attempt <= orb.getRequestRetriesCount(); attempt++) {
            if (attempt > 0)
                pause(orb.getRequestRetriesDelay());
            for (Profile p : ior.getProfiles()) {
                try {
                    return orb.getTransport().getConnection(p);
                } catch (org.omg.CORBA.COMM_FAILURE e) {
                    failure = e;
                }
            }
        }
        throw failure;
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of being thrown, and the retry loop goes on
            // with the next round.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Interceptors always get receiveReply: with null on success, or with the
     * ApplicationException, RemarshalException or SystemException that is rethrown.
     */
    public CDRInputStream invoke(ClientRequestImpl r) throws ApplicationException, RemarshalException {
        Exception e = null;
        try {
            return reply(r);
        } catch (ApplicationException | RemarshalException | org.omg.CORBA.SystemException x) {
            e = x;
            throw x;
        } finally {
            orb.getInterceptorManagerWithoutStateCheck().receiveReply(r, e);
        }
    }

    private CDRInputStream reply(ClientRequestImpl r) throws ApplicationException, RemarshalException {
        // A null reply means no response was expected or a colocated call produced no output.
        CDRInputStream reply = exchange(r, r.requestId, r.responseExpected, orb.getRequestTimeout());
        if (reply == null)
            return null;
        byte minor = r.getGIOPMinor();
        int status;
        // In GIOP 1.0 and 1.1 the service contexts precede request id and status; in 1.2 they
        // follow them and the body starts on an 8-byte boundary.
        if (minor < 2) {
            r.replyContexts = ServerRequestImpl.readContexts(reply);
            reply.read_ulong();
            status = reply.read_ulong();
        } else {
            reply.read_ulong();
            status = reply.read_ulong();
            r.replyContexts = ServerRequestImpl.readContexts(reply);
            reply.align(8);
        }
        switch (status) {
            case ServerRequestImpl.NO_EXCEPTION:
                return reply;
            case ServerRequestImpl.USER_EXCEPTION:
                // The repository id is peeked, then the position is rewound so the
                // ApplicationException's stream starts at the id.
                int at = reply.getPosition();
                String id = reply.read_string();
                reply.setPosition(at);
                throw new ApplicationException(id, reply);
            case ServerRequestImpl.SYSTEM_EXCEPTION:
                // A system exception body is repository id, minor code and completion status, read
                // in that order.
                throw systemException(reply.read_string(), reply.read_ulong(), reply.read_ulong());
            case ServerRequestImpl.LOCATION_FORWARD:
            // Both forward statuses retarget the delegate to the new IOR and make the caller
            // marshal the request again.
            case ServerRequestImpl.LOCATION_FORWARD + 1:
                r.delegate.forward(new IOR(orb, reply));
                throw new RemarshalException();
            case ServerRequestImpl.LOCATION_FORWARD + 2:
                // An addressing-mode reply changes the ORB-wide addressing disposition, then asks
                // for the request to be sent again.
                orb.setAddressingDisposition(reply.read_short());
                throw new RemarshalException();
            default:
                throw new org.omg.CORBA.MARSHAL("unknown reply status " + status, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Waits for the reply; a colocated request is dispatched here. */
    private CDRInputStream exchange(IIOPOutputStream m, int id, boolean wait, int timeout) throws RemarshalException {
        // Takes the connection and GIOP minor from the message being sent, which may be a request
        // or a locate request.
        Connection c = m.getConnection();
        byte minor = m.getGIOPMinor();
        if (c == null) {
            byte[] b = m.message();
            // The first 12 bytes, the GIOP header, are skipped so the server side starts reading
            // at the message body.
            CDRInputStream in = orb.newInputStream(b, b.length, false, 12, b.length - 12);
            in.setGIOPMinor(minor);
            IIOPOutputStream out = new ServerRequestImpl(orb, null, in, minor).run();
            if (out == null)
                return null;
            b = out.message();
            in = orb.newInputStream(b, b.length, false, 12, b.length - 12);
            in.setGIOPMinor(minor);
            return in;
        }
        // The reply future is registered before sending, so a reply that arrives quickly still
        // finds it.
        CompletableFuture<CDRInputStream> f = wait ? c.expect(id) : null;
        m.send(id);
        if (f == null)
            return null;
        try {
            // A timeout of zero or less waits without limit.
            return timeout > 0 ? f.get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS) : f.get();
        } catch (java.util.concurrent.TimeoutException e) {
            // On timeout the pending id is cancelled on the connection and NO_RESPONSE is raised
            // with completion MAYBE, as the server may have acted.
            c.cancel(id, minor);
            throw new org.omg.CORBA.NO_RESPONSE("no reply within " + timeout + " ms", 0, CompletionStatus.COMPLETED_MAYBE);
        } catch (java.util.concurrent.ExecutionException e) {
            // Failures delivered through the future are unwrapped and rethrown as the
            // RemarshalException or SystemException they hold.
            if (e.getCause() instanceof RemarshalException)
                throw (RemarshalException) e.getCause();
            throw (org.omg.CORBA.SystemException) e.getCause();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends as NO_RESPONSE with completion
            // MAYBE.
            Thread.currentThread().interrupt();
            throw new org.omg.CORBA.NO_RESPONSE("interrupted", 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Of the class the repository id names, or UNKNOWN. */
    static org.omg.CORBA.SystemException systemException(String repositoryId, int minor, int completed) {
        CompletionStatus cs = CompletionStatus.from_int(completed);
        try {
            // For "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0" the 12-character prefix and the version
            // are cut off, giving org.omg.CORBA.OBJECT_NOT_EXIST.
            String name = "org.omg." + repositoryId.substring(12, repositoryId.lastIndexOf(':')).replace('/', '.');
            return (org.omg.CORBA.SystemException) Class.forName(name)
                .getConstructor(String.class, int.class, CompletionStatus.class).newInstance("", minor, cs);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure to find, build or cast that class yields UNKNOWN carrying the repository
            // id as message.
            return new org.omg.CORBA.UNKNOWN(repositoryId, minor, cs);
        }
    }

    /** LocateReply status UNKNOWN_OBJECT (0) or OBJECT_HERE (1); the delegate follows a forward. */
    public int locate(ClientDelegate d) {
        IOR ior = d.target();
        // A colocated target is answered by the ORB directly with no message sent.
        if (orb.isLocal(ior))
            return orb.locate(ior.getProfile().getObjectKeyObject());
        Connection c = connect(ior);
        byte minor = minor(ior);
        int id = requestIds.incrementAndGet();
        IIOPOutputStream m = orb.newOutputStream(c);
        m.writeHeader(IIOPOutputStream.LOCATE_REQUEST, minor);
        m.write_ulong(id);
        // GIOP 1.0 and 1.1 locate requests carry the bare object key; 1.2 carries a target address
        // in the ORB's current addressing disposition.
        if (minor < 2)
            Profile.writeOctets(m, ior.getProfile().getObjectKeyObject().getBytes());
        else
            ClientRequestImpl.writeTarget(m, ior, orb.getAddressingDisposition());
        try {
            CDRInputStream reply = exchange(m, id, true, orb.getLocateRequestTimeout());
            reply.read_ulong();
            int status = reply.read_ulong();
            // Statuses 2 and 3 are the GIOP forward and permanent forward, whose body is the new
            // IOR, aligned first.
            if (status == 2 || status == 3) {
                reply.align(minor < 2 ? 4 : 8);
                d.forward(new IOR(orb, reply));
            }
            // After a forward, the forward status itself is still returned to the caller.
            return status;
        } catch (RemarshalException e) {
            // A remarshal restarts the whole locate with a new id, recursing until a plain status
            // comes back.
            return locate(d);
        }
    }
}
