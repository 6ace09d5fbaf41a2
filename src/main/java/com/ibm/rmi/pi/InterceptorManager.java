package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * Runs the ORB initializers, as the ORBInitInfo they get, then the interceptors they added. What
 * an initializer or IOR interceptor raises is traced and ignored.
 */
public class InterceptorManager extends org.omg.CORBA.LocalObject implements ORBInitInfo, com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();

    final com.ibm.rmi.iiop.ORB orb;
    private final List<ClientRequestInterceptor> clients = new ArrayList<>();
    private final List<ServerRequestInterceptor> servers = new ArrayList<>();
    private final List<IORInterceptor> iors = new ArrayList<>();
    private int slots;
    /** Set when initialization is complete. */
    private CurrentImpl current;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    public List runPreInit(List names) {
        List<ORBInitializer> l = new ArrayList<>();
        for (Object n : names)
            try {
                l.add((ORBInitializer) javax.rmi.CORBA.Util.loadClass((String) n, null, null).getDeclaredConstructor().newInstance());
            } catch (Exception | LinkageError e) {
                Trc.ffdc(e, CLASS, "runPreInit");
            }
        init(l, false);
        return l;
    }

    public void runPostInit(List l) {
        init(l, true);
    }

    private void init(List<ORBInitializer> l, boolean post) {
        for (ORBInitializer i : l)
            try {
                if (post)
                    i.post_init(this);
                else
                    i.pre_init(this);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "init");
            }
    }

    public void initComplete(CurrentImpl c) {
        c.size = slots;
        current = c;
    }

    private void check() {
        if (current != null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("ORB initialization is over");
    }

    public String[] arguments() {
        check();
        return orb.getArguments();
    }

    public String orb_id() {
        check();
        return orbId();
    }

    String orbId() {
        return java.util.Objects.toString(orb.getORBId(), "");
    }

    public org.omg.IOP.CodecFactory codec_factory() {
        check();
        return new CodecFactoryImpl(orb);
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        check();
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        add(clients, i);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        add(servers, i);
    }

    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        add(iors, i);
    }

    /** Anonymous (empty-named) interceptors may repeat. */
    private <T extends Interceptor> void add(List<T> l, T i) throws DuplicateName {
        check();
        for (T x : l)
            if (!i.name().isEmpty() && x.name().equals(i.name()))
                throw new DuplicateName(i.name());
        l.add(i);
    }

    public int allocate_slot_id() {
        check();
        return slots++;
    }

    public void register_policy_factory(int type, PolicyFactory f) {
        check();
        orb.register_policy_factory(type, f);
    }

    private boolean skip(List<?> l, Object connection) {
        return current == null || l.isEmpty() || connection == null && orb.noLocalInterceptors();
    }

    /** Calls x at the info's point. */
    private static void call(Interceptor x, Info i) throws ForwardRequest {
        if (i.point < 4 && x instanceof ClientRequestInterceptor c)
            switch (i.point) {
                case 0 -> c.send_request(i);
                case 1 -> c.receive_reply(i);
                case 2 -> c.receive_exception(i);
                default -> c.receive_other(i);
            }
        else if (x instanceof ServerRequestInterceptor s)
            switch (i.point) {
                case 4 -> s.receive_request_service_contexts(i);
                case 5 -> s.receive_request(i);
                case 6 -> s.send_reply(i);
                case 7 -> s.send_exception(i);
                default -> s.send_other(i);
            }
    }

    public boolean sendRequest(ClientRequestImpl r) {
        if (skip(clients, r.getConnection()))
            return false;
        Info i = r.info = new Info(this, r, null, current.slots().clone());
        Exception e;
        try {
            for (; i.pending < clients.size(); i.pending++)
                call(clients.get(i.pending), i);
            return false;
        } catch (SystemException x) {
            e = x;
        } catch (ForwardRequest f) {
            e = forward(r, f);
        }
        if (end(i, e) instanceof SystemException x)
            throw x;
        return true;
    }

    public void receiveReply(ClientRequestImpl r, Exception e) throws RemarshalException {
        Exception x = r.info == null ? e : end(r.info, e);
        if (x != e && x instanceof RemarshalException f)
            throw f;
        if (x != e)
            throw (SystemException) x;
    }

    private RemarshalException forward(ClientRequestImpl r, ForwardRequest f) {
        r.delegate.forward((com.ibm.rmi.IOR) orb.objectToIOR(f.forward));
        return new RemarshalException();
    }

    /**
     * Runs the client ending points left for the outcome e, null for a reply, and returns the
     * outcome they leave. Reply status: SUCCESSFUL 0, SYSTEM_EXCEPTION 1, USER_EXCEPTION 2,
     * LOCATION_FORWARD 3 (the delegate's target moved), TRANSPORT_RETRY 4.
     */
    private Exception end(Info i, Exception e) {
        while (i.pending > 0) {
            i.exception = e;
            i.status = (short) (e == null ? 0 : e instanceof SystemException ? 1 : e instanceof RemarshalException
                ? i.c.delegate.target() != i.c.target ? 3 : 4 : 2);
            i.point = e == null && i.c.responseExpected ? 1 : i.status == 1 || i.status == 2 ? 2 : 3;
            try {
                call(clients.get(--i.pending), i);
            } catch (SystemException x) {
                e = x;
            } catch (ForwardRequest f) {
                e = forward(i.c, f);
            }
        }
        return e;
    }

    /** The thread's slots become a copy of the request's after receive_request_service_contexts. */
    public boolean receiveRequest(ServerRequestImpl r, boolean first) {
        if (first && !skip(servers, r.conn))
            r.info = new Info(this, null, r, new org.omg.CORBA.Any[slots]);
        Info i = r.info;
        if (i == null)
            return false;
        try {
            if (first) {
                i.point = 4;
                for (; i.pending < servers.size(); i.pending++)
                    call(servers.get(i.pending), i);
                i.saved = current.swap(i.slots.clone());
            } else {
                i.point = 5;
                for (Interceptor x : servers)
                    call(x, i);
            }
            return false;
        } catch (ForwardRequest f) {
            r.forward(f.forward);
            return true;
        }
    }

    /**
     * Runs the server ending points left for a reply of this GIOP status; an interceptor that
     * raises makes the reply anew, for the ones left. The thread's slots come back after the last.
     */
    public boolean sendReply(ServerRequestImpl r, int status) {
        Info i = r.info;
        if (i == null)
            return false;
        i.status = (short) (status == 1 || status == 2 ? 3 - status : status);
        i.point = 6 + (status + 1) / 2;
        try {
            while (i.pending > 0)
                call(servers.get(--i.pending), i);
        } catch (SystemException e) {
            r.systemException(e);
            return true;
        } catch (ForwardRequest f) {
            r.forward(f.forward);
            return true;
        }
        if (i.saved != null)
            current.swap(i.saved);
        return false;
    }

    public void establishComponents(List<org.omg.IOP.TaggedComponent> l) {
        Info i = new Info(this, null, null, null);
        i.components = l;
        for (IORInterceptor x : iors)
            try {
                x.establish_components(i);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "establishComponents");
            }
    }
}
