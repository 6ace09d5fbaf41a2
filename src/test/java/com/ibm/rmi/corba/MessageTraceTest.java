package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class MessageTraceTest extends Orbs {
    @Test
    public void messageModeAndBadRasManager() throws Exception {
        var f = Files.createTempFile("trace", ".log");
        init(null, "Debug", "message", "Debug.Output", f.toString(), "RasManager", "no.Such");
        String t = Files.readString(f);
        assertTrue(t.contains("WARNING"));
        assertFalse(t.contains("Looking for file"));
    }
}
