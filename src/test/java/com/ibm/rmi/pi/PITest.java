package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import com.ibm.rmi.TestORB;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

public class PITest {
    private static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName();
    static final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    static ORBInitInfo info;
    private final java.util.List<org.omg.CORBA.ORB> orbs = new java.util.ArrayList<>();

    @After
    public void destroy() {
        orbs.forEach(org.omg.CORBA.ORB::destroy);
    }

    private com.ibm.CORBA.iiop.ORB orb(String... settings) {
        orbs.add(TestORB.init(settings));
        return (com.ibm.CORBA.iiop.ORB) orbs.get(orbs.size() - 1);
    }

    private static String thrown(Runnable r) {
        try {
            r.run();
            return "";
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName();
        }
    }

    /** Allocates slot 0; logs what it sees. */
    public static class Init extends LocalObject implements ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor {
        public void pre_init(ORBInitInfo i) {
            info = i;
            try {
                i.register_initial_reference("Test", this);
                i.add_client_request_interceptor(this);
                i.add_server_request_interceptor(this);
                i.allocate_slot_id();
                i.add_server_request_interceptor(this);
            } catch (UserException e) {
                log.add(e.getClass().getSimpleName());
            }
        }

        public void post_init(ORBInitInfo i) {
        }

        public String name() {
            return "t";
        }

        public void destroy() {
        }

        public void send_request(ClientRequestInfo r) {
            r.add_request_service_context(new ServiceContext(99, new byte[] {7}), false);
            try {
                log.add(r.operation() + r.get_slot(0).extract_string() + thrown(r::reply_status));
            } catch (InvalidSlot e) {
                log.add("InvalidSlot");
            }
        }

        public void send_poll(ClientRequestInfo r) {
        }

        public void receive_reply(ClientRequestInfo r) {
            log.add("reply" + r.get_reply_service_context(98).context_data[0]);
        }

        public void receive_exception(ClientRequestInfo r) {
            org.omg.CORBA.portable.InputStream in = r.received_exception().create_input_stream();
            in.read_string();
            log.add(r.received_exception_id() + in.read_ulong());
        }

        public void receive_other(ClientRequestInfo r) {
        }

        public void receive_request_service_contexts(ServerRequestInfo r) {
            log.add("server" + r.get_request_service_context(99).context_data[0] + thrown(r::object_id));
        }

        public void receive_request(ServerRequestInfo r) {
        }

        public void send_reply(ServerRequestInfo r) {
            r.add_reply_service_context(new ServiceContext(98, new byte[] {8}), false);
        }

        public void send_exception(ServerRequestInfo r) {
        }

        public void send_other(ServerRequestInfo r) {
        }
    }

    @Test
    public void interceptorsSeeRemoteCallsAndSlots() throws Exception {
        com.ibm.CORBA.iiop.ORB server = orb(INIT + "=", "org.omg.PortableInterceptor.ORBInitializerClass.no.Such=");
        com.ibm.CORBA.iiop.ORB client = orb(INIT + "=");
        assertTrue(client.resolve_initial_references("Test") instanceof Init);
        assertEquals("OBJECT_NOT_EXIST", thrown(info::orb_id));
        TestORB.Echo echo = new TestORB.Echo();
        server.connect(echo);
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(echo));
        org.omg.PortableInterceptor.Current pic = (org.omg.PortableInterceptor.Current) client.resolve_initial_references("PICurrent");
        Any a = client.create_any();
        a.insert_string("!");
        pic.set_slot(0, a);
        assertEquals("hi", TestORB.call(ref, "echo", "hi", true));
        assertThrows(NO_PERMISSION.class, () -> TestORB.call(ref, "fail", "", true));
        assertEquals(java.util.List.of("DuplicateName", "DuplicateName", "echo!BAD_INV_ORDER", "server7BAD_INV_ORDER", "reply8",
            "fail!BAD_INV_ORDER", "server7BAD_INV_ORDER", "IDL:omg.org/CORBA/NO_PERMISSION:1.07"), log);
        assertThrows(InvalidSlot.class, () -> pic.get_slot(1));
        java.util.concurrent.FutureTask<Any> other = new java.util.concurrent.FutureTask<>(() -> pic.get_slot(0));
        new Thread(other).start();
        assertEquals(TCKind.tk_null, other.get().type().kind());
    }

    @Test
    public void falseInALaterSourceDisables() {
        System.setProperty(INIT, "");
        try {
            assertThrows(org.omg.CORBA.ORBPackage.InvalidName.class, () -> orb(INIT + "=false").resolve_initial_references("Test"));
        } finally {
            System.clearProperty(INIT);
        }
    }

    @Test
    public void codecRoundTrip() throws Exception {
        CodecFactory f = (CodecFactory) orb().resolve_initial_references("CodecFactory");
        Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0));
        Any a = orbs.get(0).create_any();
        a.insert_string("x");
        assertEquals("x", c.decode(c.encode(a)).extract_string());
        assertEquals("x", c.decode_value(c.encode_value(a), a.type()).extract_string());
        assertThrows(org.omg.IOP.CodecPackage.FormatMismatch.class, () -> c.decode(new byte[] {0, 1}));
        assertThrows(org.omg.IOP.CodecFactoryPackage.UnknownEncoding.class, () -> f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3)));
    }
}
