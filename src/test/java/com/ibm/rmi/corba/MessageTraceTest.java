/*
 * Starts an ORB in message debug mode with trace output to a temporary file and a RasManager class
 * that cannot be found, then requires the file to hold a warning but no "Looking for file" lines.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class MessageTraceTest extends com.ibm.rmi.TestORB {
    @Test
    public void messageModeAndBadRasManager() throws Exception {
        var f = Files.createTempFile("trace", ".log");
        String c = "com.ibm.CORBA.";
        init(c + "Debug=message", c + "Debug.Output=" + f, c + "RasManager=no.Such");
        String t = Files.readString(f);
        assertTrue(t.contains("WARNING"));
        assertFalse(t.contains("Looking for file"));
    }
}
