/*
 * Tests portable interceptors: an ORBInitializer named by property registers one dynamic proxy as
 * both client and server request interceptor, allocates a slot and registers itself as the initial
 * reference Test. intercept handles every interceptor method of that proxy, adding service context
 * 99 on the way out and recording each point into the shared log. The log lets the test compare
 * the exact order of points for a normal and an exceptional call. The same test covers PICurrent
 * slots per thread, CDR encapsulation codecs, the object id a server interceptor sees, and destroy
 * at ORB teardown; the second test shows a false value in a later source disabling the
 * initializer.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import com.ibm.rmi.TestORB;

import java.util.*;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;

public class PITest extends TestORB {
    private static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName();
    /**
     * Shared by both ORBs' interceptors, which may run on ORB threads; Vector synchronizes each
     * add.
     */
    static final List<String> log = new Vector<>();
    /**
     * Set by receive_request to the target's object id and checked once the POA call returns.
     */
    static byte[] objectId;
    /** Takes slot 0; adds a client and server interceptor. */
    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo i) {
            // One proxy implements both interfaces, so every interception point of both ORBs lands
            // in intercept.
            var x = java.lang.reflect.Proxy.newProxyInstance(Init.class.getClassLoader(),
                new Class<?>[] {ClientRequestInterceptor.class, ServerRequestInterceptor.class}, PITest::intercept);
            try {
                i.register_initial_reference("Test", this);
                i.add_client_request_interceptor((ClientRequestInterceptor) x);
                i.add_server_request_interceptor((ServerRequestInterceptor) x);
                i.allocate_slot_id();
            } catch (UserException e) {
                throw new AssertionError(e);
            }
        }

        public void post_init(ORBInitInfo i) {
        }
    }

    /** Logs each point, with the slot and service context it sees. */
    static java.lang.Object intercept(java.lang.Object x, java.lang.reflect.Method m, java.lang.Object[] a) throws InvalidSlot {
        String s = m.getName();
        // send_request attaches context 99 holding byte 7 and appends the slot 0 string; the
        // server side then appends the byte read back from that context.
        if (s.equals("send_request")) {
            ((ClientRequestInfo) a[0]).add_request_service_context(new ServiceContext(99, new byte[] {7}), false);
            s += ((RequestInfo) a[0]).get_slot(0).extract_string();
        } else if (s.equals("receive_request_service_contexts"))
            s += ((ServerRequestInfo) a[0]).get_request_service_context(99).context_data[0];
        else if (s.equals("receive_request"))
            objectId = ((ServerRequestInfo) a[0]).object_id();
        // Methods without arguments, such as name, are not logged, except destroy; the "t"
        // returned serves name, and void methods ignore it.
        if (a != null || s.equals("destroy"))
            log.add(s);
        return "t";
    }

    @Test
    public void interceptorsSlotsAndCodecs() throws Exception {
        // An empty value is enough to turn the initializer on for both ORBs.
        ORB server = init(INIT + "=");
        ORB client = init(INIT + "=");
        assertTrue(client.resolve_initial_references("Test") instanceof Init);
        var echo = new Echo();
        server.connect(echo);
        var ref = client.string_to_object(server.object_to_string(echo));
        Current pic = (Current) client.resolve_initial_references("PICurrent");
        Any a = client.create_any();
        a.insert_string("!");
        // Slot 0 set on this thread's PICurrent reaches the request and shows as "!" after
        // send_request in the log.
        pic.set_slot(0, a);
        assertEquals("hi", call(ref, "echo", "hi", true));
        assertThrows(NO_PERMISSION.class, () -> call(ref, "fail", "", true));
        String call = "send_request!, receive_request_service_contexts7, receive_request, ";
        // Each call logs the same three opening points, then either the reply pair or the
        // exception pair.
        assertEquals("[" + call + "send_reply, receive_reply, " + call + "send_exception, receive_exception]", log.toString());
        assertThrows(InvalidSlot.class, () -> pic.get_slot(1));
        // Another thread has its own slot table, so slot 0 is empty there (tk_null).
        var other = new FutureTask<Any>(() -> pic.get_slot(0));
        new Thread(other).start();
        assertEquals(TCKind.tk_null, other.get().type().kind());
        var f = (CodecFactory) client.resolve_initial_references("CodecFactory");
        // CDR encapsulation 1.0 must round-trip the Any; minor version 3 is not supported and
        // gives UnknownEncoding.
        var e = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0);
        var c = f.create_codec(e);
        assertEquals("!", c.decode(c.encode(a)).extract_string());
        e.minor_version = 3;
        assertThrows(org.omg.IOP.CodecFactoryPackage.UnknownEncoding.class, () -> f.create_codec(e));
        var root = org.omg.PortableServer.POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // The id seen by receive_request for a call on this POA object must match the one
        // activate_object returned.
        byte[] id = root.activate_object(new com.ibm.rmi.poa.POATest.S());
        call(client.string_to_object(server.object_to_string(root.id_to_reference(id))), "op", "", true);
        assertArrayEquals(id, objectId);
        // Cleared so only points logged during teardown remain; server.destroy must reach the
        // interceptors' destroy.
        log.clear();
        server.destroy();
        assertTrue(log.contains("destroy"));
    }

    @Test
    public void falseInALaterSourceDisables() {
        // The system property turns the initializer on, but the init property false, read later,
        // turns it off, so Test is never registered.
        System.setProperty(INIT, "");
        assertThrows(org.omg.CORBA.ORBPackage.InvalidName.class, () -> init(INIT + "=false").resolve_initial_references("Test"));
    }
}
