/*
 * Exercises the IIOP transport end to end by connecting an Echo servant in one ORB and calling it
 * through a second ORB that resolved the first ORB's stringified IOR. Each test passes different
 * ORB properties to init (fragment size, GIOP minor cap, locate requests, timeouts, retry counts)
 * and checks either the reply or the exact system exception the client sees. The remote helper
 * does the connect, stringify and resolve sequence with fresh ORBs each time. The shared echo
 * field lets a test observe one-way calls through its notes queue.
 */
package com.ibm.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ApplicationException;

public class TransportTest extends TestORB {
    /**
     * One servant per test instance; each use connects it to a newly made server ORB, and its
     * notes queue collects the arguments of one-way notes.
     */
    private final Echo echo = new Echo();

    /** echo, connected in a server ORB, as a client ORB sees it. */
    private org.omg.CORBA.Object remote(String[] server, String... client) {
        com.ibm.CORBA.iiop.ORB s = init(server);
        s.connect(echo);
        // The IOR string is the only link between the two ORBs, so calls on the returned reference
        // go through the client ORB's transport.
        return init(client).string_to_object(s.object_to_string(echo));
    }

    @Test
    public void remoteCallsAndTheirExceptions() throws Exception {
        org.omg.CORBA.Object ref = remote(new String[0]);
        assertEquals("hi", call(ref, "echo", "hi", true));
        // A user exception arrives as ApplicationException; its stream holds the repository id
        // first, then the string member, here the argument "why".
        ApplicationException user = assertThrows(ApplicationException.class, () -> call(ref, "raise", "why", true));
        assertEquals("IDL:test/Oops:1.0", user.getInputStream().read_string());
        assertEquals("why", user.getInputStream().read_string());
        // The system exception for "fail" must reach the client with minor code 7 and
        // COMPLETED_YES unchanged.
        NO_PERMISSION sys = assertThrows(NO_PERMISSION.class, () -> call(ref, "fail", "", true));
        assertEquals(7, sys.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, sys.completed);
        // "boom" must surface as UNKNOWN, and the unmatched name "nosuch" as BAD_OPERATION.
        assertThrows(UNKNOWN.class, () -> call(ref, "boom", "", true));
        assertThrows(BAD_OPERATION.class, () -> call(ref, "nosuch", "", true));
        // With the last argument false the call returns null at once, so arrival is checked by
        // polling the servant's queue for up to five seconds.
        assertNull(call(ref, "note", "one way", false));
        assertEquals("one way", echo.notes.poll(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test(timeout = 20000)
    public void deferredDiiRequestsAndTheCodeBase() throws Exception {
        com.ibm.CORBA.iiop.ORB server = init(), client = init();
        server.connect(echo);
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(echo));
        // Three echo requests with distinct arguments; set_return_type is needed so return_value
        // holds a string to extract.
        Request[] rs = new Request[3];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = ref._request("echo");
            rs[i].add_in_arg().insert_string("d" + i);
            rs[i].set_return_type(client.get_primitive_tc(TCKind.tk_string));
        }
        client.send_multiple_requests_deferred(rs);
        // Deferred responses may come back in any order, so the results are compared as a set.
        java.util.Set<String> got = new java.util.HashSet<>();
        for (int i = 0; i < rs.length; i++)
            got.add(client.get_next_response().return_value().extract_string());
        assertEquals(java.util.Set.of("d0", "d1", "d2"), got);
        // Replaces the client ORB's private _svResponseReceived with a SynchVariable whose reset
        // first waits until the flag is set, so the response signal always lands before the reset;
        // get_next_response must still return the request, and the 20-second test timeout catches
        // a hang.
        var flag = com.ibm.rmi.corba.ORB.class.getDeclaredField("_svResponseReceived");
        flag.setAccessible(true);
        flag.set(client, new com.ibm.rmi.corba.SynchVariable() {
            public synchronized void reset() { // as if the response came right before this
                try {
                    while (!value())
                        wait();
                } catch (InterruptedException e) {
                }
                super.reset();
            }
        });
        // The sleep request keeps its reply pending for a while, so the patched flag is exercised
        // on a real wait.
        Request r = ref._request("sleep");
        r.add_in_arg().insert_string("200");
        client.send_multiple_requests_deferred(new Request[] {r});
        assertSame(r, client.get_next_response());
        // A partner version of 1.1 makes the server hand out an IOR that the client narrows to a
        // SendingContext CodeBase.
        IOR cb = (IOR) server.getServantIOR(new PartnerVersion() {
            public int getPartnerMajor() {
                return 1;
            }

            public int getPartnerMinor() {
                return 1;
            }

            public short getPartnerExtended() {
                return 0;
            }
        });
        org.omg.SendingContext.CodeBase base = org.omg.SendingContext.CodeBaseHelper.narrow(client.string_to_object(cb.stringify()));
        // For LinkedHashMap's RMI id, bases must list HashMap first, and meta must name the same
        // parent and accessOrder as the first member.
        String[] bases = base.bases("RMI:java.util.LinkedHashMap:0:0");
        assertTrue(bases[0], bases[0].startsWith("RMI:java.util.HashMap:"));
        org.omg.CORBA.ValueDefPackage.FullValueDescription d = base.meta("RMI:java.util.LinkedHashMap:0:0");
        assertEquals("accessOrder", d.members[0].name);
        assertEquals(bases[0], d.base_value);
    }

    @Test
    public void largeArgumentsTravelInFragments() throws Exception {
        // 20003 characters, far above both fragment sizes, so requests and replies must be split;
        // the trailing "end" shows the last fragment was reassembled.
        String big = "x".repeat(20000) + "end";
        // The server's MaxGIOPMinor caps the version, so fragmentation is tried under GIOP 1.1 and
        // 1.2, with client and server using different fragment sizes.
        for (String minor : new String[] {"1", "2"}) {
            org.omg.CORBA.Object ref = remote(new String[] {"com.ibm.CORBA.FragmentSize=64", "com.ibm.CORBA.MaxGIOPMinor=" + minor},
                "com.ibm.CORBA.FragmentSize=128", "com.ibm.CORBA.CommTrace=true");
            assertEquals(big, call(ref, "echo", big, true));
        }
    }

    @Test
    public void giop11AndLocateRequests() throws Exception {
        // Capping the server at GIOP 1.1 shows in the IOR profile's minor version; with locate
        // requests on, plain calls, _non_existent and _is_a must all still work.
        org.omg.CORBA.Object ref = remote(new String[] {"com.ibm.CORBA.MaxGIOPMinor=1"}, "com.ibm.CORBA.enableLocateRequest=true");
        assertEquals(1, ior(ref).getProfile().getMinor());
        assertEquals("v", call(ref, "echo", "v", true));
        assertFalse(ref._non_existent());
        assertTrue(ref._is_a("IDL:test/Echo:1.0"));
    }

    @Test
    public void requestTimeoutGivesNoResponse() {
        // RequestTimeout=1 on the client is far shorter than the 3000 sleep, so the client must
        // give up with NO_RESPONSE.
        org.omg.CORBA.Object ref = remote(new String[0], "com.ibm.CORBA.RequestTimeout=1");
        assertThrows(NO_RESPONSE.class, () -> call(ref, "sleep", "3000", true));
    }

    @Test
    public void shutdownAnswersTheCallsInProgress() throws Exception {
        com.ibm.CORBA.iiop.ORB server = init();
        server.connect(echo);
        org.omg.CORBA.Object ref = init().string_to_object(server.object_to_string(echo));
        // The "shutdown" operation must come back as BAD_INV_ORDER whose minor is OMGVMCID ORed
        // with 3.
        assertEquals(OMGVMCID.value | 3, assertThrows(BAD_INV_ORDER.class, () -> call(ref, "shutdown", "", true)).minor);
        var sleeping = java.util.concurrent.ForkJoinPool.commonPool().submit(() -> call(ref, "sleep", "1000", true));
        // The pause lets the sleep request reach the server before shutdown(true), which waits for
        // requests in progress; the call must then complete with its own argument.
        Thread.sleep(300);
        server.shutdown(true);
        assertEquals("1000", sleeping.get());
    }

    @Test
    public void unknownKeysAndUnreachableServers() throws Exception {
        com.ibm.CORBA.iiop.ORB server = init();
        Profile p = server.getTransport().getServerIIOPProfile();
        // A corbaloc URL to the live server's host and port with the key "nothing", under which no
        // object is connected, so both a call and _non_existent report the object missing.
        String loc = "corbaloc:iiop:1.2@" + p.getHost() + ":" + p.getPort() + "/nothing";
        assertThrows(OBJECT_NOT_EXIST.class, () -> call(init().string_to_object(loc), "echo", "", true));
        assertTrue(init().string_to_object(loc)._non_existent());
        server.shutdown(true);
        // Once the server is shut down the port no longer answers; two retries 200 apart mean at
        // least 400 ms must pass before COMM_FAILURE.
        com.ibm.CORBA.iiop.ORB client = init("com.ibm.CORBA.requestRetriesCount=2", "com.ibm.CORBA.requestRetriesDelay=200");
        long start = System.currentTimeMillis();
        assertThrows(COMM_FAILURE.class, () -> call(client.string_to_object(loc), "echo", "", true));
        assertTrue(System.currentTimeMillis() - start >= 400);
    }
}
