/*
 * Checks ORB configuration and life cycle: how property values are parsed and clamped, how applet
 * parameters and plugin switches pick plugins and the transport mode, how policy and value
 * factories register, and the run, shutdown and destroy order. Plugins are chosen by
 * ORBPluginClass properties ending in a class name and set to true or false, from system
 * properties or init arguments. The nested Container, ValDefaultFactory and Policies classes are
 * what those tests load or register.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.rmi.iiop.*;
import java.net.URL;
import java.util.Map;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ValueFactory;

public class OrbTest extends com.ibm.rmi.TestORB {
    /**
     * C prefixes ORB properties; P prefixes plugin switches and is followed by a class name.
     */
    static final String C = "com.ibm.CORBA.", P = C + "ORBPluginClass.";

    /** Keeps its ORB and vetoes every value factory. */
    public static class Container implements J2EEContainerPlugin {
        ORB orb;

        public void init(ORB orb) {
            this.orb = orb;
        }

        public void checkRegister_value_factory(String id) {
            throw new NO_PERMISSION();
        }

        public void checkUnregister_value_factory(String id) {
        }
    }

    /**
     * No factory is registered for Val's repository id, so lookup must find this class by the id's
     * type name with DefaultFactory appended.
     */
    public static class ValDefaultFactory implements ValueFactory {
        public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
            return null;
        }
    }

    static class Policies extends LocalObject implements org.omg.PortableInterceptor.PolicyFactory {
        public Policy create_policy(int type, Any value) {
            return null;
        }
    }

    @Test
    public void settings() {
        // Bad values are corrected: the unparseable RequestTimeout reads 0, 50 retries become 10,
        // multiplicity 0 becomes 1, and 5003 rounds down to 5000.
        var o = init(new String[] {"-ORBInitialPort", "1050"}, C + "RequestTimeout=soon", C + "requestRetriesCount=50",
            C + "ConnectionMultiplicity=0", C + "LargeDataBufferSize=5003", C + "CommTrace=true");
        assertEquals(1050, o.getBootstrapPort());
        assertEquals(0, o.getRequestTimeout());
        assertEquals(10, o.getRequestRetriesCount());
        assertEquals(1, o.getConnectionMultiplicity());
        assertEquals(5000, o.getLargeDataBufferSize());
        String c = "com.ibm.CORBA.CommTrace";
        assertEquals("true", o.getProperty(c));
        // CommTrace may change after init and RequestTimeout may not; setProperty's result says
        // which.
        assertTrue(o.setProperty(c, "false"));
        assertEquals("false", o.getProperty(c));
        assertFalse(o.setProperty("com.ibm.CORBA.RequestTimeout", "5"));
    }

    @Test
    public void appletParameters() throws Exception {
        System.setProperty("java.awt.headless", "false");
        var a = new java.applet.Applet();
        a.setStub(new host.AppletHost(new URL("http://web/a/page.html"),
            Map.of("com.ibm.CORBA.SINOClient", "false", "com.ibm.CORBA.InitialReferencesURL", "refs")));
        assertEquals("http://web/a/refs", init(a).getInitialReferencesURL().toString());
    }

    @Test
    public void namedPluginsAndDefaults() {
        // System properties switch on Container and GIOPChannel, but the init argument
        // GIOPChannel=false overrides the latter, so the ORB stays off CFW; the switches are
        // removed right after init so later tests do not inherit them.
        System.setProperty(P + Container.class.getName(), "true");
        System.setProperty(P + "host.GIOPChannel", "true");
        var o = init(P + "host.GIOPChannel=false");
        System.getProperties().keySet().removeIf(k -> k.toString().contains(P));
        // Container.init must have been handed this very ORB.
        assertSame(o, ((Container) o.getPlugins(J2EEContainerPlugin.class.getName())[0]).orb);
        assertFalse(o.useCFW());
        assertTrue(o.getThreadPool() instanceof ThreadPoolImpl);
        assertTrue(o.getReaderPool() instanceof ReaderPoolImpl);
        assertTrue(o.getPlugin("com.ibm.CORBA.transport.Transport") instanceof TCPTransport);
    }

    @Test
    public void transportMode() {
        String tcp = P + "com.ibm.rmi.iiop.TCPTransport=true", giop = P + "host.GIOPChannel=true";
        // Naming TCPTransport as a plugin outweighs TransportMode=CFW.
        assertFalse(init(C + "TransportMode=CFW", tcp).useCFW());
        String[] cfw = {P + "host.IIOPChannel=true", giop};
        var o = init(cfw);
        assertTrue(o.useCFW());
        assertNotNull(o.getThreadPool());
        System.setProperty("host.workQueue", "NEVER");
        assertThrows(NullPointerException.class, init(cfw)::getThreadPool);
        // Enabling both the TCP transport and the GIOP channel plugins must fail at init with
        // INTERNAL.
        assertThrows(INTERNAL.class, () -> init(tcp, giop));
    }

    @Test
    public void policyAndValueFactories() throws Exception {
        var o = init();
        var p = new Policies();
        o.register_policy_factory(1000, p);
        assertSame(p, o.get_policy_factory(1000));
        assertNull(o.create_policy(1000, null));
        // A second factory for the same policy type gives BAD_INV_ORDER, and a type with no
        // factory gives PolicyError.
        assertThrows(BAD_INV_ORDER.class, () -> o.register_policy_factory(1000, p));
        assertThrows(PolicyError.class, () -> o.create_policy(1001, null));
        ValueFactory f = in -> null;
        String id = "IDL:V:1.0";
        // register_value_factory returns the factory it replaced, null the first time;
        // unregistering the same id twice gives BAD_PARAM.
        assertNull(o.register_value_factory(id, f));
        assertSame(f, o.lookup_value_factory(id));
        o.unregister_value_factory(id);
        assertThrows(BAD_PARAM.class, () -> o.unregister_value_factory(id));
        assertTrue(o.lookup_value_factory("IDL:com/ibm/rmi/corba/OrbTest$Val:1.0") instanceof ValDefaultFactory);
        // With the Container plugin on, its checkRegister veto makes registering any value factory
        // throw NO_PERMISSION.
        assertThrows(NO_PERMISSION.class, () -> init(P + Container.class.getName() + "=true").register_value_factory(id, f));
    }

    @Test
    public void lifeCycle() throws Exception {
        var o = init();
        // run blocks until shutdown: the thread is still alive after 300 ms and ends within 5 s of
        // shutdown(true); afterwards run gives BAD_INV_ORDER, and after destroy OBJECT_NOT_EXIST.
        var t = new Thread(o::run);
        t.start();
        t.join(300);
        assertTrue(t.isAlive());
        o.shutdown(true);
        t.join(5000);
        assertFalse(t.isAlive());
        assertThrows(BAD_INV_ORDER.class, o::run);
        o.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, o::run);
    }
}
