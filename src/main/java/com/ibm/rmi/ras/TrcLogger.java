/*
 * Holds an output stream and a logging flag; log prints whatever it is given, so only callers
 * consult the flag through isLogging.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.Trc;

/** Writes trace lines to stderr, stdout or a file while logging is on. */
public class TrcLogger {
    /**
     * volatile so that isLogging can be read without the lock that guards out.
     */
    private volatile boolean logging;
    private java.io.PrintStream out = System.err;

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean on) {
        logging = on;
    }

    /** "stdout", "stderr" or a file name, appended to; an applet keeps its current output. */
    public synchronized void setLoggingOutput(String where) {
        if ("stdout".equals(where))
            out = System.out;
        else if ("stderr".equals(where))
            out = System.err;
        else if (!Trc.inApplet()) {
            try {
                // Opened for appending with autoflush; if opening fails, out stays as it was.
                out = new java.io.PrintStream(new java.io.FileOutputStream(where, true), true);
            } catch (java.io.IOException e) {
                System.err.println("Trace output " + where + " could not be opened: " + e);
            }
        }
    }

    public synchronized void log(String line) {
        out.println(line);
    }
}
