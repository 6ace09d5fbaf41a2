/*
 * Tests how an ORB finds initial references: registered on a server and listed or resolved over
 * its bootstrap port, named by -ORBInitRef arguments or ORBInitRef properties, read from an
 * InitialReferencesURL file, and resolved by corbaname through a naming service. The server ORB
 * and its port are built in field initialisers. client splits a newline-separated property string
 * and passes the arguments to init alongside it.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestORB;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NameComponent;

public class InitialReferencesTest extends TestORB {
    private final ORB server = init();
    private final Echo echo = new Echo();
    /**
     * The port of the server's IIOP profile serves both as the bootstrap port given to clients and
     * as the address in every corbaloc and corbaname URL.
     */
    private final int port = server.getTransport().getServerIIOPProfile().getPort();
    private final String addr = "corbaloc:iiop:localhost:" + port;

    private ORB client(String props, String... args) {
        // The empty check matters because splitting "" yields one empty string, not an empty
        // array.
        return init(args, props.isEmpty() ? new String[0] : props.split("\n"));
    }

    private static void calls(org.omg.CORBA.Object ref) throws Exception {
        assertEquals("x", call(ref, "echo", "x", true));
    }

    @Test
    public void bootstrapServerServesRegisteredReferences() throws Exception {
        server.register_initial_reference("Echo", echo);
        assertSame(echo, server.resolve_initial_references("Echo"));
        // Registering a name that is already taken, or the empty name, must give InvalidName, and
        // a null object BAD_PARAM.
        for (var bad : List.of("Echo", ""))
            assertThrows(InvalidName.class, () -> server.register_initial_reference(bad, echo));
        assertThrows(BAD_PARAM.class, () -> server.register_initial_reference("X", null));
        var c = client("", "-ORBInitialPort", "" + port);
        // list_initial_services_remote asks the server's INIT object and must return exactly Echo,
        // while the client's own list need only contain it.
        assertEquals(List.of("Echo"), Arrays.asList(c.list_initial_services_remote(new String[] {addr + "/INIT"})));
        assertTrue(Arrays.asList(c.list_initial_services()).contains("Echo"));
        calls(c.resolve_initial_references("Echo"));
        assertThrows(InvalidName.class, () -> c.resolve_initial_references("None"));
    }

    @Test
    public void argumentsAndPropertiesNameReferences() throws Exception {
        server.register_initial_reference("Echo", echo);
        String ior = server.object_to_string(echo);
        // The argument A=ior must win over the property A=bad, B comes only from a property, and
        // Echo, named nowhere on the client, must be found through the default init ref at the
        // server.
        var c = client("org.omg.CORBA.ORBInitRef.B=" + ior + "\norg.omg.CORBA.ORBInitRef.A=bad",
            "-ORBInitRef", "A=" + ior, "-ORBDefaultInitRef", addr);
        for (var name : List.of("A", "B", "Echo"))
            calls(c.resolve_initial_references(name));
        assertTrue(Arrays.asList(c.list_initial_services()).containsAll(List.of("A", "B")));
    }

    @Test
    public void initialReferencesURLOnlyWithoutSINOClient() throws Exception {
        // The file holds the reference F; it is read only when SINOClient is false, so a client
        // given just the URL must report F as unknown.
        var url = "com.ibm.CORBA.InitialReferencesURL=" + file("F=" + server.object_to_string(echo)).toUri();
        var c = client(url + "\ncom.ibm.CORBA.SINOClient=false");
        calls(c.resolve_initial_references("F"));
        assertTrue(Arrays.asList(c.list_initial_services()).contains("F"));
        assertThrows(InvalidName.class, () -> client(url).resolve_initial_references("F"));
    }

    @Test
    public void corbanameResolvesThroughTheNameService() throws Exception {
        var poa = org.omg.PortableServer.POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        // The root POA manager is activated before the name service servant is turned into a
        // reference, so calls on it can be dispatched.
        var ns = org.omg.CosNaming.NamingContextExtHelper.narrow(poa.servant_to_reference(new naming.NameService()));
        server.register_initial_reference("NameService", ns);
        ns.bind(new NameComponent[] {new NameComponent("a", ""), new NameComponent("b", "")}, echo);
        var c = client("");
        // Turns corbaloc:iiop:localhost:port into the corbaname form with "#a/", so appending b
        // gives the bound name a/b, while a/c is not bound and gives BAD_PARAM.
        String name = addr.replace("corbaloc", "corbaname") + "#a/";
        calls(c.string_to_object(name + "b"));
        assertThrows(BAD_PARAM.class, () -> c.string_to_object(name + "c"));
    }
}
