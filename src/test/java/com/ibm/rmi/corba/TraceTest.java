package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class TraceTest extends Orbs {
    public static class Ras extends com.ibm.rmi.ras.DefaultORBRasManager {
        static boolean made;

        public Ras() {
            made = true;
        }
    }

    @Test
    public void debugTrueToFile() throws Exception {
        var f = Files.createTempFile("trace", ".log");
        init(null, "Debug", "true", "Debug.Output", f.toString(), "RasManager", Ras.class.getName(), "Debug.Component",
            "PropertyManager", "HidePropertyValues", "com.ibm.CORBA.RequestTimeout", "RequestTimeout", "42");
        String t = Files.readString(f);
        assertTrue(Ras.made);
        assertTrue(t.contains("RequestTimeout = ***** [")); // buffered before RAS set-up
        assertTrue(t.contains("RequestTimeout = ***** ->"));
        assertFalse(t.contains("= 42") || t.contains("PluginRegistry"));
    }
}
