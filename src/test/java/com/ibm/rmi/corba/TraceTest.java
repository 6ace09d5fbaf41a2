/*
 * Runs a client ORB with full debug trace to a file, a custom RasManager, two selected trace
 * components, a hidden property and small fragments, then sends one one-way note to a server ORB.
 * The assertions check that the RasManager subclass was built, that the hidden RequestTimeout
 * value is masked in lines written both before and after RAS set-up, that unselected output is
 * absent, and that the comm trace shows the final fragment.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class TraceTest extends com.ibm.rmi.TestORB {
    public static class Ras extends com.ibm.rmi.ras.DefaultORBRasManager {
        /**
         * Static because the ORB makes the instance from the RasManager property; the constructor
         * sets it so the test can tell this class was used.
         */
        static boolean made;

        public Ras() {
            made = true;
        }
    }

    @Test
    public void debugTrueToFile() throws Exception {
        var f = Files.createTempFile("trace", ".log");
        String c = "com.ibm.CORBA.";
        var client = init(c + "Debug=true", c + "Debug.Output=" + f, c + "RasManager=" + Ras.class.getName(),
            c + "Debug.Component=PropertyManager,Interop", c + "HidePropertyValues=" + c + "RequestTimeout", c + "RequestTimeout=42",
            c + "CommTrace=true", c + "FragmentSize=64");
        var echo = new Echo();
        var server = init();
        server.connect(echo);
        // A 102-character note with FragmentSize=64 cannot travel in one fragment; polling for it
        // makes sure the message went out before the file is read.
        call(client.string_to_object(server.object_to_string(echo)), "note", "x".repeat(99) + "end", false);
        assertNotNull(echo.notes.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        String t = Files.readString(f);
        assertTrue(Ras.made);
        assertTrue(t.contains("RequestTimeout = ***** [")); // buffered before RAS set-up
        assertTrue(t.contains("RequestTimeout = ***** ->"));
        // The value 42 must never be printed, and PluginRegistry must not appear since only
        // PropertyManager and Interop are selected.
        assertFalse(t.contains("= 42") || t.contains("PluginRegistry"));
        assertTrue(t.replaceAll("\\s+", " ").contains("78 65 6e 64")); // the body of the last fragment
    }
}
