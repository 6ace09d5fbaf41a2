package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestORB;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.ORBPackage.InvalidName;

public class InitialReferencesTest {
    private final List<org.omg.CORBA.ORB> orbs = new java.util.ArrayList<>();
    private final com.ibm.CORBA.iiop.ORB server = TestORB.init();
    private final TestORB.Echo echo = new TestORB.Echo();
    private final com.ibm.CORBA.iiop.Profile p = server.getTransport().getServerIIOPProfile();
    private final String addr = "corbaloc:iiop:" + p.getHost() + ":" + p.getPort();

    @After
    public void destroy() {
        server.destroy();
        orbs.forEach(org.omg.CORBA.ORB::destroy);
    }

    private com.ibm.CORBA.iiop.ORB client(String[] args, String... settings) {
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (String s : settings)
            props.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        orbs.add(org.omg.CORBA.ORB.init(args, props));
        return (com.ibm.CORBA.iiop.ORB) orbs.get(orbs.size() - 1);
    }

    private static void calls(org.omg.CORBA.Object ref) throws Exception {
        assertEquals("x", TestORB.call(ref, "echo", "x", true));
    }

    @Test
    public void registeredReferencesAreServedByTheBootstrapServer() throws Exception {
        server.register_initial_reference("Echo", echo);
        assertSame(echo, server.resolve_initial_references("Echo"));
        for (String bad : new String[] {"Echo", ""})
            assertThrows(InvalidName.class, () -> server.register_initial_reference(bad, echo));
        assertThrows(org.omg.CORBA.BAD_PARAM.class, () -> server.register_initial_reference("X", null));
        com.ibm.CORBA.iiop.ORB c = client(new String[] {"-ORBInitialPort", "" + p.getPort()});
        assertEquals(List.of("Echo"), Arrays.asList(c.list_initial_services_remote(new String[] {addr + "/INIT"})));
        assertTrue(Arrays.asList(c.list_initial_services()).contains("Echo"));
        calls(c.resolve_initial_references("Echo"));
        calls(c.string_to_object(addr + "/Echo"));
        assertThrows(InvalidName.class, () -> c.resolve_initial_references("None"));
    }

    @Test
    public void argumentsAndPropertiesNameReferences() throws Exception {
        server.register_initial_reference("Echo", echo);
        String ior = server.object_to_string(echo);
        org.omg.CORBA.ORB c = client(new String[] {"-ORBInitRef", "A=" + ior, "-ORBDefaultInitRef", addr},
            "org.omg.CORBA.ORBInitRef.B=" + ior, "org.omg.CORBA.ORBInitRef.A=bad");
        for (String name : new String[] {"A", "B", "Echo"})
            calls(c.resolve_initial_references(name));
        assertTrue(Arrays.asList(c.list_initial_services()).containsAll(List.of("A", "B")));
    }

    @Test
    public void initialReferencesURLOnlyWithoutSINOClient() throws Exception {
        java.nio.file.Path f = java.nio.file.Files.createTempFile("refs", ".properties");
        f.toFile().deleteOnExit();
        java.nio.file.Files.writeString(f, "F=" + server.object_to_string(echo) + "\n");
        String url = "com.ibm.CORBA.InitialReferencesURL=" + f.toUri();
        org.omg.CORBA.ORB c = client(new String[0], url, "com.ibm.CORBA.SINOClient=false");
        calls(c.resolve_initial_references("F"));
        assertTrue(Arrays.asList(c.list_initial_services()).contains("F"));
        org.omg.CORBA.ORB sino = client(new String[0], url);
        assertThrows(InvalidName.class, () -> sino.resolve_initial_references("F"));
    }
}
