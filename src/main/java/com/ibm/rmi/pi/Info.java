package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.*;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

/**
 * What interceptors get: a client request (c), a server request (s) or a reference being made.
 * What CORBA gives no value at the current point raises BAD_INV_ORDER; what streamed requests do
 * not keep, NO_RESOURCES; and as these references carry no policies, a policy asked for, INV_POLICY.
 */
public class Info extends LocalObject implements ClientRequestInfo, ServerRequestInfo, IORInfo {
    static final int OMG = 0x4f4d0000;
    /** The points: a bit each in the masks of at(). */
    static final int SEND_REQUEST = 0, RECEIVE_REPLY = 1, RECEIVE_EXCEPTION = 2, RECEIVE_OTHER = 3,
        RECEIVE_REQUEST_SERVICE_CONTEXTS = 4, RECEIVE_REQUEST = 5, SEND_REPLY = 6, SEND_EXCEPTION = 7, SEND_OTHER = 8;
    private static final int REPLIED = 0x1ce, RECEIVED = 0x1e0;

    private final InterceptorManager pi;
    final ClientRequestImpl c;
    final ServerRequestImpl s;
    final Any[] slots;
    int point;
    /** The interceptors whose starting point ran and whose ending point has not. */
    int pending;
    short status = -1;
    Exception exception;
    /** The thread's slots before the server request. */
    Any[] saved;
    List<TaggedComponent> components;

    Info(InterceptorManager pi, ClientRequestImpl c, ServerRequestImpl s, Any[] slots) {
        this.pi = pi;
        this.c = c;
        this.s = s;
        this.slots = slots;
    }

    static BAD_INV_ORDER notNow() {
        return new BAD_INV_ORDER("not at this point", OMG | 14, CompletionStatus.COMPLETED_NO);
    }

    private void at(int points) {
        if ((points >> point & 1) == 0)
            throw notNow();
    }

    private static NO_RESOURCES none() {
        return new NO_RESOURCES("not kept", OMG | 1, CompletionStatus.COMPLETED_NO);
    }

    public int request_id() {
        return c != null ? c.requestId : s.requestId;
    }

    public String operation() {
        return c != null ? c.operation : s.operation;
    }

    public boolean response_expected() {
        return c != null ? c.responseExpected : s.responseExpected;
    }

    /** SYNC_WITH_TARGET, or SYNC_NONE for a oneway. */
    public short sync_scope() {
        return (short) (response_expected() ? 3 : 0);
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        throw none();
    }

    public TypeCode[] exceptions() {
        throw none();
    }

    public String[] contexts() {
        throw none();
    }

    public String[] operation_context() {
        throw none();
    }

    public Any result() {
        throw none();
    }

    public short reply_status() {
        at(REPLIED);
        return status;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (status != LOCATION_FORWARD.value)
            throw notNow();
        return c != null ? pi.orb.IORToObject(c.delegate.target()) : s.forwardTo;
    }

    public Any get_slot(int id) throws InvalidSlot {
        return CurrentImpl.get(pi.orb, slots, id);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        slots[CurrentImpl.check(slots, id)] = data;
    }

    public ServiceContext get_request_service_context(int id) {
        return find(c != null ? c.contexts : s.contexts, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        at(REPLIED);
        return find(c != null ? c.replyContexts : s.replyContexts, id);
    }

    private static ServiceContext find(List<com.ibm.CORBA.iiop.ServiceContext> l, int id) {
        for (com.ibm.CORBA.iiop.ServiceContext sc : l)
            if (sc.getId() == id)
                return new ServiceContext(id, sc.getData());
        throw new BAD_PARAM("no service context " + id, OMG | 26, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        at(1 << SEND_REQUEST);
        add(c.contexts, sc, replace);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        add(s.replyContexts, sc, replace);
    }

    private static void add(List<com.ibm.CORBA.iiop.ServiceContext> l, ServiceContext sc, boolean replace) {
        if (!l.removeIf(x -> replace && x.getId() == sc.context_id) && l.stream().anyMatch(x -> x.getId() == sc.context_id))
            throw new BAD_INV_ORDER("service context " + sc.context_id + " is there", OMG | 15, CompletionStatus.COMPLETED_NO);
        l.add(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data));
    }

    public org.omg.CORBA.Object target() {
        return pi.orb.IORToObject((com.ibm.rmi.IOR) c.delegate.marshal());
    }

    public org.omg.CORBA.Object effective_target() {
        return pi.orb.IORToObject(c.target);
    }

    public org.omg.IOP.TaggedProfile effective_profile() {
        return org.omg.IOP.TaggedProfileHelper.read(pi.orb.encapsulationStream(pi.orb.encapsulate(c.target.getProfile()::write)));
    }

    public Any received_exception() {
        at(1 << RECEIVE_EXCEPTION);
        return any(exception);
    }

    public String received_exception_id() {
        at(1 << RECEIVE_EXCEPTION);
        return exception instanceof SystemException ? ServerRequestImpl.id((SystemException) exception)
            : ((org.omg.CORBA.portable.ApplicationException) exception).getId();
    }

    public Any sending_exception() {
        at(1 << SEND_EXCEPTION);
        return any(status == SYSTEM_EXCEPTION.value ? s.exception : null);
    }

    /** A system exception in an Any; a user exception, which only the stubs know, as UNKNOWN minor 1. */
    private Any any(Exception x) {
        SystemException e = x instanceof SystemException ? (SystemException) x : new UNKNOWN(OMG | 1, CompletionStatus.COMPLETED_YES);
        ORB orb = pi.orb;
        String id = ServerRequestImpl.id(e);
        Any a = orb.create_any();
        a.read_value(pi.orb.encapsulationStream(pi.orb.encapsulate(out -> {
            out.write_string(id);
            out.write_ulong(e.minor);
            out.write_ulong(e.completed.value());
        })), orb.create_exception_tc(id, "", new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"}), null)}));
        return a;
    }

    public TaggedComponent get_effective_component(int id) {
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        TaggedComponent[] t = Arrays.stream(c.target.getProfile().getComponents()).filter(x -> x.tag == id).toArray(TaggedComponent[]::new);
        if (t.length == 0)
            throw new BAD_PARAM("no component " + id, OMG | 28, CompletionStatus.COMPLETED_NO);
        return t;
    }

    public Policy get_request_policy(int type) {
        throw new INV_POLICY(OMG | 1, CompletionStatus.COMPLETED_NO);
    }

    public byte[] object_id() {
        at(RECEIVED);
        return s.key.getId();
    }

    /** The key's header: its subcontract and ORB instance. */
    public byte[] adapter_id() {
        at(RECEIVED);
        return Arrays.copyOf(s.key.getBytes(), s.key.getBytes().length - s.key.getId().length);
    }

    public String server_id() {
        at(RECEIVED);
        return pi.orb.getServerId() < 0 ? "" : "" + pi.orb.getServerId();
    }

    public String orb_id() {
        at(RECEIVED);
        return pi.orbId();
    }

    public String[] adapter_name() {
        throw none();
    }

    public String target_most_derived_interface() {
        return ids()[0];
    }

    public boolean target_is_a(String id) {
        return Arrays.asList(ids()).contains(id);
    }

    private String[] ids() {
        at(1 << RECEIVE_REQUEST);
        return ServerRequestImpl.ids(pi.orb.servantFor(s.key));
    }

    public Policy get_server_policy(int type) {
        throw new INV_POLICY(OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public Policy get_effective_policy(int type) {
        throw new INV_POLICY(OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public void add_ior_component(TaggedComponent tc) {
        components.add(tc);
    }

    public void add_ior_component_to_profile(TaggedComponent tc, int profileId) {
        if (profileId != org.omg.IOP.TAG_INTERNET_IOP.value)
            throw new BAD_PARAM("no profile " + profileId, OMG | 29, CompletionStatus.COMPLETED_NO);
        components.add(tc);
    }

    public int manager_id() {
        throw none();
    }

    public short state() {
        throw none();
    }

    public ObjectReferenceTemplate adapter_template() {
        throw none();
    }

    public ObjectReferenceFactory current_factory() {
        throw none();
    }

    public void current_factory(ObjectReferenceFactory f) {
        throw none();
    }
}
