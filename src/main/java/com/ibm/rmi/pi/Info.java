/*
 * One object carries what an interceptor may ask at one point: a client request (c set), a server
 * request (s set), or a reference being created (neither set, with components set).
 * InterceptorManager builds it, sets point before each interceptor call, and fills in status,
 * exception, saved and components. Queries allowed only at certain points go through only, which
 * tests the point's bit in a mask. slots is the request's own copy of PICurrent values, so
 * set_slot here leaves the thread's slots untouched.
 */
package com.ibm.rmi.pi;

import static org.omg.CORBA.CompletionStatus.*;

import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.*;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

/** Interceptor info on a client (c) or server (s) request or a new reference; what is not kept raises NO_RESOURCES. */
public class Info extends LocalObject implements ClientRequestInfo, ServerRequestInfo, IORInfo {
    /** The points with a reply status; the server's after receive_request_service_contexts. */
    private static final int REPLIED = 0x1ce, RECEIVED = 0x1e0;

    private final com.ibm.rmi.iiop.ORB orb;
    final ClientRequestImpl c;
    final ServerRequestImpl s;
    final Any[] slots;
    /**
     * The point (a bit each in masks): send_request 0, receive_reply 1, receive_exception 2, receive_other 3,
     * receive_request_service_contexts 4, receive_request 5, send_reply 6, send_exception 7, send_other 8.
     */
    private int point;
    /**
     * -1 until InterceptorManager sets it at an ending point; it then holds a PortableInterceptor
     * reply status, from SUCCESSFUL 0 to LOCATION_FORWARD 3.
     */
    short status = -1;
    /**
     * The client outcome as receiveReply received it: a SystemException, a RemarshalException, or
     * any other exception, which counts as a user exception.
     */
    Exception exception;
    /** The thread's slots before the server request. */
    Any[] saved;
    /**
     * The list establishComponents passes in; the add_ior_component methods append straight into
     * it.
     */
    List<TaggedComponent> components;

    Info(com.ibm.rmi.iiop.ORB orb, ClientRequestImpl c, ServerRequestImpl s, Any[] slots) {
        this.orb = orb;
        this.c = c;
        this.s = s;
        this.slots = slots;
    }

    Info point(int point) {
        this.point = point;
        return this;
    }

    static BAD_INV_ORDER notNow() {
        return new BAD_INV_ORDER("not at this point", OMGVMCID.value | 14, COMPLETED_NO);
    }

    private void only(int mask) {
        // Example: REPLIED is 0x1ce, bits 1 to 3 and 6 to 8. At send_request (point 0), 0x1ce >> 0
        // & 1 is 0, so the call raises BAD_INV_ORDER minor 14; at receive_reply (point 1) it
        // passes.
        if ((mask >> point & 1) == 0)
            throw notNow();
    }

    private static NO_RESOURCES none() {
        return new NO_RESOURCES("not kept", OMGVMCID.value | 1, COMPLETED_NO);
    }

    public int request_id() {
        // c decides the side: a client Info always has c, a server Info only s.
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
        only(REPLIED);
        return status;
    }

    public org.omg.CORBA.Object forward_reference() {
        throw none();
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Reads the request's copy of the slots, so a value set at send_request is what later
        // points of the same request see.
        return CurrentImpl.get(orb, slots, id);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        slots[CurrentImpl.check(slots, id)] = data;
    }

    public ServiceContext get_request_service_context(int id) {
        // Not limited to a point; the result is a new IOP ServiceContext holding the stored id and
        // data.
        return find(c != null ? c.contexts : s.contexts, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        only(REPLIED);
        return find(c != null ? c.replyContexts : s.replyContexts, id);
    }

    private static ServiceContext find(List<com.ibm.CORBA.iiop.ServiceContext> l, int id) {
        for (com.ibm.CORBA.iiop.ServiceContext sc : l)
            if (sc.getId() == id)
                return new ServiceContext(id, sc.getData());
        // A missing id raises BAD_PARAM minor 26 rather than returning null.
        throw new BAD_PARAM("no service context " + id, OMGVMCID.value | 26, COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        // Mask 1 allows only send_request, point 0.
        only(1);
        add(c.contexts, sc, replace);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        add(s.replyContexts, sc, replace);
    }

    private static void add(List<com.ibm.CORBA.iiop.ServiceContext> l, ServiceContext sc, boolean replace) {
        // With replace false, an existing id raises BAD_INV_ORDER minor 15; with replace true,
        // every entry of that id is removed before the new one is appended, so the list then holds
        // one entry for it.
        if (!replace && l.stream().anyMatch(x -> x.getId() == sc.context_id))
            throw new BAD_INV_ORDER("service context " + sc.context_id + " is there", OMGVMCID.value | 15, COMPLETED_NO);
        l.removeIf(x -> x.getId() == sc.context_id);
        l.add(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data));
    }

    public org.omg.CORBA.Object target() {
        return orb.IORToObject(c.delegate.marshal());
    }

    public org.omg.CORBA.Object effective_target() {
        return orb.IORToObject(c.target);
    }

    public org.omg.IOP.TaggedProfile effective_profile() {
        throw none();
    }

    public Any received_exception() {
        only(1 << 2);
        return any(exception);
    }

    public String received_exception_id() {
        only(1 << 2);
        // A SystemException maps to its repository id through ServerRequestImpl.id; any other
        // exception is cast to ApplicationException, which carries its own id.
        return exception instanceof SystemException e ? ServerRequestImpl.id(e)
            : ((org.omg.CORBA.portable.ApplicationException) exception).getId();
    }

    public Any sending_exception() {
        only(1 << 7);
        // Only a system exception status reads s.exception; any other status passes null, which
        // any turns into UNKNOWN.
        return any(status == SYSTEM_EXCEPTION.value ? s.exception : null);
    }

    /** A user exception, which only the stubs know, goes as UNKNOWN minor 1. */
    private Any any(Exception x) {
        // Writes the id, minor and completion into an encapsulation and reads them back as an Any
        // typed by an exception TypeCode whose members, minor then completed, follow that write
        // order. Example: a user exception here becomes UNKNOWN with minor OMGVMCID | 1 and
        // COMPLETED_YES.
        SystemException e = x instanceof SystemException y ? y : new UNKNOWN(OMGVMCID.value | 1, COMPLETED_YES);
        return com.ibm.rmi.corba.AnyImpl.read(orb.encapsulationStream(orb.encapsulate(out -> {
            out.write_string(ServerRequestImpl.id(e));
            out.write_ulong(e.minor);
            out.write_ulong(e.completed.value());
        })), orb.create_exception_tc(ServerRequestImpl.id(e), "", new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"}), null)}));
    }

    public TaggedComponent get_effective_component(int id) {
        throw none();
    }

    public TaggedComponent[] get_effective_components(int id) {
        throw none();
    }

    public Policy get_request_policy(int type) {
        throw none();
    }

    /** For a POA object (subcontract 2), the ObjectId after the POA id. */
    public byte[] object_id() {
        only(RECEIVED);
        // Any other subcontract uses the key's whole id as the object id.
        return s.key.getSubcontractId() == 2 ? com.ibm.rmi.poa.POACurrent.oid(s.key) : s.key.getId();
    }

    /** The key's header: its subcontract and ORB instance, and the POA id of a POA object. */
    public byte[] adapter_id() {
        // Keeps all key bytes except the trailing object_id length: a 20-byte key with a 6-byte
        // object id gives the first 14 bytes. Going through object_id also limits this to the
        // RECEIVED points.
        return Arrays.copyOf(s.key.getBytes(), s.key.getBytes().length - object_id().length);
    }

    public String server_id() {
        throw none();
    }

    public String orb_id() {
        only(RECEIVED);
        return java.util.Objects.toString(orb.getORBId(), "");
    }

    public String[] adapter_name() {
        throw none();
    }

    public String target_most_derived_interface() {
        throw none();
    }

    public boolean target_is_a(String id) {
        throw none();
    }

    public Policy get_server_policy(int type) {
        throw none();
    }

    public Policy get_effective_policy(int type) {
        throw none();
    }

    public void add_ior_component(TaggedComponent tc) {
        components.add(tc);
    }

    public void add_ior_component_to_profile(TaggedComponent tc, int profileId) {
        // Only the IIOP profile tag is accepted, and its components go to the same list as
        // add_ior_component; other tags raise BAD_PARAM minor 29.
        if (profileId != org.omg.IOP.TAG_INTERNET_IOP.value)
            throw new BAD_PARAM("no profile " + profileId, OMGVMCID.value | 29, COMPLETED_NO);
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
