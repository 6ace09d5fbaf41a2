package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class TraceTest extends com.ibm.rmi.TestORB {
    public static class Ras extends com.ibm.rmi.ras.DefaultORBRasManager {
        static boolean made;

        public Ras() {
            made = true;
        }
    }

    @Test
    public void debugTrueToFile() throws Exception {
        var f = Files.createTempFile("trace", ".log");
        String c = "com.ibm.CORBA.";
        init(c + "Debug=true", c + "Debug.Output=" + f, c + "RasManager=" + Ras.class.getName(), c + "Debug.Component=PropertyManager",
            c + "HidePropertyValues=" + c + "RequestTimeout", c + "RequestTimeout=42");
        String t = Files.readString(f);
        assertTrue(Ras.made);
        assertTrue(t.contains("RequestTimeout = ***** [")); // buffered before RAS set-up
        assertTrue(t.contains("RequestTimeout = ***** ->"));
        assertFalse(t.contains("= 42") || t.contains("PluginRegistry"));
    }
}
