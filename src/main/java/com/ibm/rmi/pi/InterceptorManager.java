/*
 * Drives portable interceptors for this ORB in two phases. At ORB start-up, runPreInit and
 * runPostInit hand this object, as ORBInitInfo, to each initializer, which registers interceptors,
 * slots, initial references and policy factories. initComplete then fixes the slot count in the
 * CurrentImpl and closes registration, so every later ORBInitInfo call raises OBJECT_NOT_EXIST.
 * From then on the request hooks create an Info per request, call starting points in registration
 * order and ending points in reverse, and turn a ForwardRequest into a forward on the request. The
 * current field is both the end-of-init marker and the source of each thread's slots.
 */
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

/** Runs ORB initializers as their ORBInitInfo, then interceptors; ignores initializer and IOR interceptor errors. */
public class InterceptorManager extends org.omg.CORBA.LocalObject implements ORBInitInfo, com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    private final List<ClientRequestInterceptor> clients = new ArrayList<>();
    private final List<ServerRequestInterceptor> servers = new ArrayList<>();
    private final List<IORInterceptor> iors = new ArrayList<>();
    /**
     * Number of slot ids handed out; initComplete copies it into CurrentImpl.size.
     */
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
                // A class that fails to load, construct, cast or run pre_init is logged through
                // Trc.ffdc, and the next name still runs.
                ORBInitializer i = (ORBInitializer) javax.rmi.CORBA.Util.loadClass((String) n, null, null).getDeclaredConstructor().newInstance();
                // Added before pre_init runs, so an initializer whose pre_init raises still gets
                // post_init.
                l.add(i);
                i.pre_init(this);
            } catch (Exception | LinkageError e) {
                Trc.ffdc(e, CLASS, "runPreInit");
            }
        return l;
    }

    public void runPostInit(List l) {
        for (Object i : l)
            try {
                ((ORBInitializer) i).post_init(this);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are logged and skipped here; anything else propagates.
                Trc.ffdc(e, CLASS, "runPostInit");
            }
    }

    public void initComplete(CurrentImpl c) {
        // Meant to follow runPostInit: from here, allocate_slot_id and the other ORBInitInfo calls
        // raise OBJECT_NOT_EXIST, and the request hooks stop skipping.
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
        // Empty names are never compared, so two interceptors named "" both go in, while a second
        // one named "log" raises DuplicateName.
        for (T x : l)
            if (!i.name().isEmpty() && x.name().equals(i.name()))
                throw new DuplicateName(i.name());
        l.add(i);
    }

    public int allocate_slot_id() {
        check();
        // Ids run 0, 1, 2 in call order, each an index into every slot array.
        return slots++;
    }

    public void register_policy_factory(int type, PolicyFactory f) {
        check();
        orb.register_policy_factory(type, f);
    }

    private boolean skip(List<?> l, Object connection) {
        // Skips before initComplete, when no interceptor of that kind is registered, or for a
        // request with no connection when the ORB's noLocalInterceptors is set.
        return current == null || l.isEmpty() || connection == null && orb.noLocalInterceptors();
    }

    public boolean sendRequest(ClientRequestImpl r) {
        if (skip(clients, r.getConnection()))
            return false;
        // The request starts with a copy of the calling thread's slots, so later changes on either
        // side stay apart; the Info is stored on the request for receiveReply.
        Info i = r.info = new Info(orb, r, null, current.slots().clone());
        try {
            // An interceptor that raises ForwardRequest stops the rest; the delegate is forwarded
            // to the new reference and true returned, otherwise false.
            for (ClientRequestInterceptor x : clients)
                x.send_request(i.point(0));
            return false;
        } catch (ForwardRequest f) {
            r.delegate.forward((com.ibm.rmi.IOR) orb.objectToIOR(f.forward));
            return true;
        }
    }

    /** The client's ending point for outcome e (null: a reply). */
    public void receiveReply(ClientRequestImpl r, Exception e) throws RemarshalException {
        Info i = r.info;
        if (i == null)
            return;
        i.exception = e;
        // Example: a null e gives SUCCESSFUL, a SystemException SYSTEM_EXCEPTION, a
        // RemarshalException LOCATION_FORWARD, and anything else USER_EXCEPTION.
        i.status = (short) (e == null ? SUCCESSFUL.value : e instanceof SystemException ? SYSTEM_EXCEPTION.value
            : e instanceof RemarshalException ? LOCATION_FORWARD.value : USER_EXCEPTION.value);
        try {
            // Runs from the last registered interceptor to the first; a oneway's success (null e
            // with no response expected) and a location forward both go to receive_other.
            for (int n = clients.size(); n-- > 0;)
                if (e == null && r.responseExpected)
                    clients.get(n).receive_reply(i.point(1));
                else if (i.status == SYSTEM_EXCEPTION.value || i.status == USER_EXCEPTION.value)
                    clients.get(n).receive_exception(i.point(2));
                else
                    clients.get(n).receive_other(i.point(3));
        } catch (ForwardRequest f) {
            r.delegate.forward((com.ibm.rmi.IOR) orb.objectToIOR(f.forward));
            // Raising RemarshalException after forwarding makes the caller send the request again
            // to the new target.
            throw new RemarshalException();
        }
    }

    /** The thread's slots are a copy of the request's from receive_request_service_contexts to the reply. */
    public boolean receiveRequest(ServerRequestImpl r, boolean first) {
        // Called twice per request: at receive_request_service_contexts, when the Info is made
        // with empty slots, and at receive_request, which reuses r.info. A skipped request keeps
        // no Info, so neither call runs anything.
        if (first && !skip(servers, r.conn))
            r.info = new Info(orb, null, r, new org.omg.CORBA.Any[slots]);
        Info i = r.info;
        try {
            for (int n = 0; i != null && n < servers.size(); n++)
                if (first)
                    servers.get(n).receive_request_service_contexts(i.point(4));
                else
                    servers.get(n).receive_request(i.point(5));
            if (i != null && first)
                i.saved = current.swap(i.slots.clone());
            return false;
        } catch (ForwardRequest f) {
            r.forward(f.forward);
            return true;
        }
    }

    /**
     * The server's ending point for this GIOP reply status, whose 1 and 2 are the PI status' 2 and 1; an interceptor
     * that raises makes the reply anew.
     */
    public boolean sendReply(ServerRequestImpl r, int status) {
        Info i = r.info;
        if (i == null)
            return false;
        // Cleared before the interceptors run, so when an interceptor's exception makes the reply
        // anew, the next call for this request finds no Info and no interceptor runs twice.
        r.info = null;
        if (i.saved != null)
            current.swap(i.saved);
        // 3 - status swaps GIOP 1 and 2 into PI 2 and 1: GIOP 2, a system exception, becomes PI 1,
        // while 0 and 3 stay the same.
        i.status = (short) (status == 1 || status == 2 ? 3 - status : status);
        try {
            // Runs in reverse order; a status below LOCATION_FORWARD other than NO_EXCEPTION goes
            // to send_exception, the rest to send_other, and the first interceptor that raises
            // ends the loop.
            for (int n = servers.size(); n-- > 0;)
                if (status == ServerRequestImpl.NO_EXCEPTION)
                    servers.get(n).send_reply(i.point(6));
                else if (status < ServerRequestImpl.LOCATION_FORWARD)
                    servers.get(n).send_exception(i.point(7));
                else
                    servers.get(n).send_other(i.point(8));
        } catch (SystemException e) {
            r.systemException(e);
            return true;
        } catch (ForwardRequest f) {
            r.forward(f.forward);
            return true;
        }
        return false;
    }

    /** At ORB destroy, once. */
    public void destroy() {
        for (List<? extends Interceptor> l : List.of(clients, servers, iors)) {
            l.forEach(Interceptor::destroy);
            // Each list is emptied once its interceptors are destroyed, so no later hook reaches
            // them.
            l.clear();
        }
    }

    public void establishComponents(List<org.omg.IOP.TaggedComponent> l) {
        // This Info has no request and no slots; interceptors reach only the add_ior_component
        // methods, which append to l.
        Info i = new Info(orb, null, null, null);
        i.components = l;
        for (IORInterceptor x : iors)
            try {
                x.establish_components(i);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "establishComponents");
            }
    }
}
