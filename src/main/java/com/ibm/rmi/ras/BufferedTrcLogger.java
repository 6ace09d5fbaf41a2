/*
 * Collects trace lines in memory, keeping the first 2000 and dropping later ones, and copies them
 * into another logger on request; clear empties the buffer separately.
 */
package com.ibm.rmi.ras;

/** The first trace logger: keeps, up to a bound, what is traced before RAS is set up, to write when debug is on. */
public class BufferedTrcLogger extends TrcLogger {
    private static final int MAX_LINES = 2000;
    private final java.util.List<String> lines = new java.util.ArrayList<>();

    public BufferedTrcLogger() {
        // Logging is on from the start, so callers that check isLogging trace into the buffer.
        setLogging(true);
    }

    public synchronized void log(String line) {
        if (lines.size() < MAX_LINES)
            lines.add(line);
    }

    /** To a logger that logs: with Debug=message the trace logger does not. */
    public synchronized void traceTo(TrcLogger to) {
        if (to.isLogging())
            for (String line : lines)
                to.log(line);
    }

    public synchronized void clear() {
        lines.clear();
    }
}
