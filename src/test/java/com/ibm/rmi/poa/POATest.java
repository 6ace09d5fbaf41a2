/*
 * Checks a POA end to end: one ORB hosts servant S and a second ORB invokes it through a reference
 * passed in string form. Each test moves the root manager out of its initial holding state, walks
 * the servant or a child POA through activation, deactivation and destruction, and checks the
 * reply or exception at each step.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import com.ibm.rmi.TestORB;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

public class POATest extends TestORB {
    /**
     * The server ORB is orb; client rebuilds each reference from its string form, so requests
     * travel between two ORBs.
     */
    private final com.ibm.CORBA.iiop.ORB orb = init(), client = init();
    private final POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
    private final POAManager m = root.the_POAManager();
    private final S s = new S();

    public static class S extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA p, byte[] i) {
            return new String[] {"IDL:S:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // The reply is the POA name followed by the object id, so the user id "a" in child "c"
            // gives "ca".
            rh.createReply().write_string(_poa().the_name() + new String(_object_id()));
            return null;
        }
    }

    public POATest() throws Exception {
    }

    private String call(org.omg.CORBA.Object r) throws Exception {
        return call(client.string_to_object(orb.object_to_string(r)), "op", "", true);
    }

    @Test
    public void activateHoldDeactivate() throws Exception {
        // The root POA allows implicit activation, so this registers s there and servant_to_id can
        // find it.
        var ref = s._this_object(orb);
        var id = root.servant_to_id(s);
        // The manager is still holding, so the request is queued; it runs on another thread, and
        // after 300 ms it must still be pending.
        var f = java.util.concurrent.ForkJoinPool.commonPool().submit(() -> call(ref));
        Thread.sleep(300);
        assertFalse(f.isDone());
        m.activate();
        assertEquals("RootPOA" + new String(id), f.get());
        // The root POA uses UNIQUE_ID, so the same servant cannot be activated twice.
        assertThrows(ServantAlreadyActive.class, () -> root.activate_object(s));
        // Outside a request there is no current POA.
        assertThrows(org.omg.PortableServer.CurrentPackage.NoContext.class, new POACurrent()::get_POA);
        root.deactivate_object(id);
        assertThrows(OBJECT_NOT_EXIST.class, () -> call(ref));
        assertThrows(ObjectNotActive.class, () -> root.id_to_servant(id));
        // A discarding manager rejects requests with TRANSIENT, and an inactive one with
        // OBJ_ADAPTER.
        m.discard_requests(false);
        assertThrows(TRANSIENT.class, () -> call(ref));
        m.deactivate(false, false);
        assertThrows(OBJ_ADAPTER.class, () -> call(ref));
    }

    @Test
    public void childWithUserIds() throws Exception {
        // Only the id policy is set, so the other policies keep their defaults, including no
        // implicit activation.
        root.create_POA("c", m, new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        POA child = root.find_POA("c", false);
        m.activate();
        child.activate_object_with_id("a".getBytes(), s);
        var ref = child.servant_to_reference(s);
        assertEquals("ca", call(ref));
        // activate_object must generate an id, which a USER_ID POA forbids.
        assertThrows(WrongPolicy.class, () -> child.activate_object(s));
        assertThrows(AdapterAlreadyExists.class, () -> root.create_POA("c", m, new Policy[0]));
        assertThrows(InvalidPolicy.class, () -> root.create_POA("d", m, new Policy[] {root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)}));
        child.destroy(false, false);
        assertThrows(AdapterNonExistent.class, () -> root.find_POA("c", false));
        // The reference still names the destroyed POA, so the call cannot reach any object.
        assertThrows(OBJECT_NOT_EXIST.class, () -> call(ref));
    }
}
