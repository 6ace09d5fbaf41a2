/*
 * Checks how the ORB turns objects into strings and back: IOR strings, file: URIs and corbaloc
 * URLs reaching a connected servant, disconnect, client-callback profiles, registration with an
 * ObjectResolver, refusal of malformed strings, and unwrapping of a DynamicStub. ORBs come from
 * TestORB.init, which destroys them after each test, and calls go through TestORB.call to an Echo.
 */
package com.ibm.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ObjectImpl;

public class ReferencesTest extends TestORB {
    /**
     * One server ORB per test instance, and JUnit makes a new instance for each test method.
     */
    private final com.ibm.CORBA.iiop.ORB orb = init();

    @Test
    public void connectedObjectRoundTripsThroughItsStrings() throws Exception {
        Echo echo = new Echo();
        orb.connect(echo);
        String str = orb.object_to_string(echo);
        Profile p = ior(echo).getProfile();
        assertEquals(orb.getTransport().getServerIIOPProfile().getPort(), p.getPort());
        StringBuilder key = new StringBuilder();
        // %02x prints a byte as two hex digits, negatives unsigned: 10 gives %0a and -1 gives %ff,
        // the escaped form the corbaloc key uses.
        for (byte b : p.getObjectKeyObject().getBytes())
            key.append(String.format("%%%02x", b));
        // A separate ORB acts as the client for all three string forms.
        com.ibm.CORBA.iiop.ORB client = init();
        for (String s : new String[] {str, file(str).toUri().toString(),
            "corbaloc:iiop:1.2@" + p.getHost() + ":" + p.getPort() + "/" + key}) {
            org.omg.CORBA.Object ref = client.string_to_object(s);
            assertEquals("x", call(ref, "echo", "x", true));
            // corbaloc is left out of the equivalence check; only the IOR and file forms are
            // compared with the plain string.
            if (!s.startsWith("corbaloc"))
                assertTrue(ref._is_equivalent(client.string_to_object(str)));
        }
        // Within one ORB the same string gives the very same object, and a null reference
        // round-trips to null.
        assertSame(orb.string_to_object(str), orb.string_to_object(str));
        assertNull(orb.string_to_object(orb.object_to_string(null)));
    }

    @Test
    public void disconnectEndsTheObjectOnce() throws Exception {
        Echo echo = new Echo();
        orb.connect(echo);
        org.omg.CORBA.Object ref = orb.string_to_object(orb.object_to_string(echo));
        orb.disconnect(echo);
        // The second disconnect must not throw.
        orb.disconnect(echo);
        assertThrows(OBJECT_NOT_EXIST.class, () -> call(ref, "echo", "x", true));
        // Both a remote call and a local _is_a on the servant report OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> echo._is_a("IDL:test/Echo:1.0"));
    }

    @Test
    public void clientCallbackReferencesHaveNoIIOPProfile() throws Exception {
        com.ibm.CORBA.iiop.ORB cb = init("com.ibm.CORBA.enableClientCallbacks=true");
        Echo echo = new Echo();
        cb.internalConnect(echo);
        // With client callbacks on, the reference carries a multiple-components profile, yet its
        // own ORB can still call it.
        assertEquals(Profile.TAG_MULTIPLE_COMPONENTS, ior(echo).getProfile().getTag());
        assertEquals("y", call(cb.string_to_object(cb.object_to_string(echo)), "echo", "y", true));
    }

    @Test
    public void registerNeedsAnObjectResolver() throws Exception {
        Profile given = new Profile("127.0.0.1", 4242, (byte) 2);
        // The test ORB has no resolver, so register fails.
        assertThrows(OBJ_ADAPTER.class, () -> orb.register(new Echo(), new byte[] {1}, given));
        Echo resolved = new Echo();
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // The resolver answers only keys whose first byte is 9.
        props.put("com.ibm.CORBA.ObjectResolver", (ObjectResolver) k -> k.getBytes()[0] == 9 ? resolved : null);
        // Made directly rather than through init, so the finally below must destroy it.
        com.ibm.CORBA.iiop.ORB server = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            Echo echo = new Echo(), other = new Echo();
            server.register(echo, new byte[] {9}, server.getTransport().getServerIIOPProfile());
            server.register(other, new byte[] {5}, given);
            assertArrayEquals(new byte[] {9}, ior(echo).getProfile().getObjectKeyObject().getId());
            // A given profile is kept as is, port 4242 included.
            assertEquals(4242, ior(other).getProfile().getPort());
            org.omg.CORBA.Object ref = orb.string_to_object(server.object_to_string(echo));
            assertEquals("e", call(ref, "echo", "e", true));
            server.unregister(echo);
            // After unregister, the oneway note reaches the resolver's servant through key {9};
            // poll waits up to five seconds because no reply says when it arrived.
            call(ref, "note", "r", false);
            assertEquals("r", resolved.notes.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void badStringsAreRefused() throws Exception {
        // A non-hex digit, an odd digit count, a port above 65535, a corbaloc with no key, an
        // unknown scheme, and a bare IOR: wrapped in file: URIs four deep.
        String[] bad = {"IOR:0g", "IOR:123", "corbaloc:iiop:host:99999/key", "corbaloc:iiop:host", "http://localhost/x",
            file(file(file(file("IOR:").toUri().toString()).toUri().toString()).toUri().toString()).toUri().toString()};
        for (String s : bad)
            assertThrows(s, BAD_PARAM.class, () -> orb.string_to_object(s));
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object(null));
        // A LocalObject has no reference to marshal.
        assertThrows(MARSHAL.class, () -> orb.object_to_string(new LocalObject() {
        }));
    }

    @Test
    public void dynamicStubsAreUnwrapped() {
        Echo echo = new Echo();
        orb.connect(echo);
        // Wraps echo as its stub; objectToIOR must hand back echo's own IOR instance.
        class Wrapper extends ObjectImpl implements DynamicStub {
            public ObjectImpl getStub() {
                return echo;
            }

            public String[] _ids() {
                return echo._ids();
            }
        }
        assertSame(ior(echo), orb.objectToIOR(new Wrapper()));
    }
}
