/*
 * Checks the precedence of ORB property sources, numbered 0 to 6: orb.properties in four
 * directories, system properties, init properties and an init argument. java.home, user.home and
 * ORBPropertyFilePath are pointed into target so the ORB finds the written files. Each key must
 * end up holding the number of the last source that sets it.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class SourcesTest extends com.ibm.rmi.TestORB {
    static final String[] KEYS = {"ServerId", "BootstrapHost", "ConnectTimeout", "RequestTimeout", "FragmentTimeout",
        "requestRetriesDelay", "BootstrapPort"};

    /** Sets KEYS[i..6] to i: KEYS[i] reads i only when source i is read after sources 0..i-1. */
    static String source(int i) {
        String s = "";
        for (int j = i; j < 7; j++)
            s += "com.ibm.CORBA." + KEYS[j] + "=" + i + "\n";
        return s;
    }

    @Test
    public void everySourceInOrder() throws Exception {
        String[] dirs = {"target/test-classes", "target/jh/lib", "target/jh", "target"};
        for (int i = 0; i < 4; i++)
            Files.writeString(Files.createDirectories(Path.of(dirs[i])).resolve("orb.properties"), source(i));
        System.setProperty("java.home", dirs[2]);
        System.setProperty("user.home", dirs[2]);
        System.setProperty("com.ibm.CORBA.ORBPropertyFilePath", dirs[3]);
        // Source 4 puts keys 4 to 6 straight into the system properties.
        System.getProperties().load(new StringReader(source(4)));
        // Source 5 sets only requestRetriesDelay and BootstrapPort, and source 6 only
        // BootstrapPort through -ORBBootstrapPort.
        var o = init(new String[] {"-ORBBootstrapPort", "6"}, "com.ibm.CORBA." + KEYS[5] + "=5", "com.ibm.CORBA." + KEYS[6] + "=5");
        // Deleted right after init so the file does not reach later tests; the ORB must already
        // hold its values.
        Files.delete(Path.of(dirs[0], "orb.properties"));
        for (int i = 0; i < 7; i++)
            assertEquals("" + i, o.getProperty("com.ibm.CORBA." + KEYS[i]));
    }
}
