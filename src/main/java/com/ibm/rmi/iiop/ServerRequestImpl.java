/*
 * Parses an incoming GIOP request header, dispatches the request to the server subcontract for its
 * object key, and builds the GIOP reply that the servant writes into. The constructor reads a GIOP
 * 1.0–1.1 or 1.2 header and leaves in positioned at the body. run finds the subcontract and
 * dispatches to it, while invoke answers the built-in operations, forwards the request, or calls
 * the servant's _invoke with this object as its ResponseHandler. Every reply is begun in start,
 * which writes the reply header, so reply holds the last reply begun; a failure becomes a system
 * exception reply.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A request received, on a Connection or from a colocated caller: its header, the dispatch to the
 * server subcontract of its object key, and the reply the servant's ResponseHandler builds.
 */
public class ServerRequestImpl implements org.omg.CORBA.portable.ResponseHandler {
    private static final String CLASS = ServerRequestImpl.class.getName();
    public static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2, LOCATION_FORWARD = 3;
    static final int SENDING_CONTEXT_RUN_TIME = 6;

    public final ORB orb;
    public final Connection conn;
    public final CDRInputStream in;
    public final byte minor;
    public final int requestId;
    public final boolean responseExpected;
    public final ObjectKey key;
    public final String operation;
    public final java.util.List<ServiceContext> contexts;
    public final java.util.List<ServiceContext> replyContexts = new java.util.ArrayList<>();
    private IIOPOutputStream reply;
    public com.ibm.rmi.pi.Info info;
    public SystemException exception;

    public ServerRequestImpl(ORB orb, Connection conn, CDRInputStream in, byte minor) {
        this.orb = orb;
        this.conn = conn;
        this.in = in;
        this.minor = minor;
        // GIOP 1.0 and 1.1 put the service contexts first, then the request id, response flag,
        // object key, operation and requesting principal.
        if (minor < 2) {
            contexts = readContexts(in);
            requestId = in.read_ulong();
            responseExpected = in.read_boolean();
            // GIOP 1.1 has three reserved octets after the response flag; 1.0 has none.
            in.setPosition(in.getPosition() + (minor == 1 ? 3 : 0));
            key = new ObjectKey(Profile.readOctets(in));
            operation = in.read_string();
            // The requesting principal is read and then dropped.
            Profile.readOctets(in);
        } else {
            requestId = in.read_ulong();
            // In 1.2 the response flags are a whole octet, and only bit 0 decides whether a reply
            // is sent.
            responseExpected = (in.read_octet() & 1) != 0;
            in.setPosition(in.getPosition() + 3);
            key = readTarget(orb, in);
            operation = in.read_string();
            contexts = readContexts(in);
            // The 1.2 request body starts on an 8-byte boundary.
            in.align(8);
        }
    }

    /** A GIOP 1.2 TargetAddress, or the object key of earlier versions. */
    static ObjectKey readTarget(ORB orb, CDRInputStream in) {
        // Disposition 0 is a plain object key and 1 a profile tag with its data; any other value
        // is read as a profile index followed by a full IOR, and the indexed profile gives the
        // key.
        switch (in.read_short()) {
            case 0: return new ObjectKey(Profile.readOctets(in));
            case 1: return new Profile(orb, in.read_long(), Profile.readOctets(in)).getObjectKeyObject();
            default:
                int index = in.read_ulong();
                return new com.ibm.rmi.IOR(orb, in).getProfiles()[index].getObjectKeyObject();
        }
    }

    public static java.util.List<ServiceContext> readContexts(CDRInputStream in) {
        java.util.List<ServiceContext> l = new java.util.ArrayList<>();
        // A count of 0 or less gives an empty list; each entry is an id followed by an octet
        // sequence.
        for (int n = in.read_long(); n > 0; n--)
            l.add(new com.ibm.rmi.ServiceContext(in.read_ulong(), Profile.readOctets(in)));
        return l;
    }

    /** Dispatches the request; returns the reply, or null for a oneway. */
    public IIOPOutputStream run() {
        try {
            if (conn != null)
                conn.received(contexts, in);
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(key);
            if (sc == null)
                throw notExist();
            // Dispatch is skipped when the interceptor call returns true.
            if (!orb.getInterceptorManagerWithoutStateCheck().receiveRequest(this, true))
                sc.dispatch(this);
        } catch (SystemException e) {
            systemException(e);
        } catch (RuntimeException e) {
            Trc.ffdc(e, CLASS, "run");
            // Any other runtime failure is logged and answered as UNKNOWN with COMPLETED_MAYBE,
            // since the servant may have run part of the operation.
            systemException(new org.omg.CORBA.UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE));
        }
        if (reply == null)
            createReply();
        return responseExpected ? reply : null;
    }

    private org.omg.CORBA.OBJECT_NOT_EXIST notExist() {
        return new org.omg.CORBA.OBJECT_NOT_EXIST("no object for " + key, 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Runs the operation on the servant, which answers through this ResponseHandler; the ORB answers
     * _is_a and _non_existent, and forwards every request for a reference that is no servant.
     */
    public void invoke(Object servant) {
        if (servant == null)
            throw notExist();
        if (orb.getInterceptorManagerWithoutStateCheck().receiveRequest(this, false))
            return;
        if (!(servant instanceof org.omg.CORBA.portable.InvokeHandler))
            forward((org.omg.CORBA.Object) servant);
        else if (operation.equals("_is_a"))
            createReply().write_boolean(java.util.Arrays.asList(ids(servant)).contains(in.read_string()));
        else if (operation.equals("_non_existent"))
            createReply().write_boolean(false);
        else
            ((org.omg.CORBA.portable.InvokeHandler) servant)._invoke(operation, in, this);
    }

    public void forward(org.omg.CORBA.Object to) {
        start(LOCATION_FORWARD).write_Object(to);
    }

    static String[] ids(Object servant) {
        // A stub gives its ids directly; a POA servant is asked with a null POA and a null object
        // id.
        return servant instanceof ObjectImpl ? ((ObjectImpl) servant)._ids()
            : ((org.omg.PortableServer.Servant) servant)._all_interfaces(null, null);
    }

    public org.omg.CORBA.portable.OutputStream createReply() {
        return start(NO_EXCEPTION);
    }

    public org.omg.CORBA.portable.OutputStream createExceptionReply() {
        return start(USER_EXCEPTION);
    }

    public static String id(SystemException e) {
        // Builds the repository id from the simple class name: OBJECT_NOT_EXIST gives
        // IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0.
        return "IDL:omg.org/CORBA/" + e.getClass().getSimpleName() + ":1.0";
    }

    public void systemException(SystemException e) {
        exception = e;
        // The body holds the repository id, the minor code and the completion status, in that
        // order.
        IIOPOutputStream out = start(SYSTEM_EXCEPTION);
        out.write_string(id(e));
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    /** A new reply of this status, with the reply service contexts. */
    private IIOPOutputStream start(int status) {
        // When the interceptor call returns true, a stream with no header is handed back and reply
        // is left unchanged.
        if (orb.getInterceptorManagerWithoutStateCheck().sendReply(this, status))
            return orb.newOutputStream(conn);
        // The SendingContextRunTime context carries this connection's servant IOR as an
        // encapsulation, added only when code base is supported and the connection calls for it.
        if (conn != null && orb.getCbSupported() && conn.sendCodeBase())
            replyContexts.add(new com.ibm.rmi.ServiceContext(SENDING_CONTEXT_RUN_TIME,
                orb.encapsulate(out -> ((com.ibm.rmi.IOR) orb.getServantIOR(conn)).write(out))));
        reply = orb.newOutputStream(conn);
        reply.writeHeader(IIOPOutputStream.REPLY, minor);
        // Before 1.2 the contexts come before the request id; in 1.2 they follow the status, and
        // the body is aligned to 8.
        if (minor < 2)
            ClientRequestImpl.writeContexts(reply, replyContexts);
        reply.write_ulong(requestId);
        reply.write_ulong(status);
        if (minor == 2) {
            ClientRequestImpl.writeContexts(reply, replyContexts);
            reply.align(8);
        }
        return reply;
    }
}
