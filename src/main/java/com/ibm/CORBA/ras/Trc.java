/*
 * Routes ORB trace and message output through two swappable loggers shared by the whole JVM. Trace
 * calls (info, begin, complete) always target the trace logger, while warn, fail and ffdc target
 * the message logger when it is logging and otherwise fall back to the trace logger. Every call
 * funnels into write, which treats the last two arguments as class name and location, applies the
 * component filter, and appends the remaining arguments after a timestamp, thread name and kind
 * tag.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.TrcLogger;

/** JVM-wide ORB trace, entries ending in class and location; warnings, failures, ffdc go to msgLogger() if it logs. */
public final class Trc {
    /**
     * Level constants are accepted by the trace methods but never change what is written.
     */
    public static final int FINE = 1, FINER = 2, FINEST = 3;

    /** Comma-separated; only entries whose class name contains one are written. */
    public static String trace_comp_list;

    /**
     * Volatile so a logger swapped in by one thread is seen by all tracing threads without
     * locking.
     */
    private static volatile TrcLogger logger = new BufferedTrcLogger();
    private static volatile TrcLogger msgLogger = new TrcLogger();
    private static volatile boolean inApplet;

    private Trc() {
    }

    /**
     * True if either logger is logging, so callers can skip building argument lists when both are
     * off.
     */
    public static boolean enabled() {
        return logger.isLogging() || msgLogger.isLogging();
    }

    /** Every level is traced once tracing is on. */
    public static boolean enabled(int level) {
        // The level argument is ignored; FINE, FINER and FINEST all give the same answer.
        return enabled();
    }

    /**
     * Like begin and complete, this differs from the others only in the kind tag that write
     * inserts.
     */
    public static void info(int level, Object... args) {
        write(logger, "", args);
    }

    public static void begin(int level, Object... args) {
        write(logger, "begin ", args);
    }

    public static void begin1(int level, Object... args) {
        write(logger, "begin ", args);
    }

    public static void begin2(int level, Object... args) {
        write(logger, "begin ", args);
    }

    public static void complete(int level, Object... args) {
        write(logger, "complete ", args);
    }

    /**
     * Warnings and failures reach the message logger first, falling back to the trace logger when
     * the message logger is not logging.
     */
    public static void warn(Object... args) {
        write(messages(), "WARNING ", args);
    }

    public static void fail(Object... args) {
        write(messages(), "FAILURE ", args);
    }

    /** The object, and a Throwable's stack. */
    public static void ffdc(Object o, String cls, String loc) {
        // A Throwable is turned into its printed stack text so the whole trace goes into one
        // entry.
        Object text = o instanceof Throwable ? stack((Throwable) o) : o;
        write(messages(), "FFDC ", text, cls, loc);
    }

    /**
     * Chosen per call, so turning the message logger on or off takes effect on the next warning.
     */
    private static TrcLogger messages() {
        return msgLogger.isLogging() ? msgLogger : logger;
    }

    private static void write(TrcLogger to, String kind, Object... args) {
        if (!to.isLogging())
            return;
        int n = args.length;
        // The class is the second-to-last argument; with fewer than two arguments it is empty, and
        // with a component list set, an empty class never matches, so the entry is dropped.
        String cls = n > 1 ? String.valueOf(args[n - 2]) : "";
        if (trace_comp_list != null && !inComponents(cls))
            return;
        // For args ("x=", 5, "Foo", "run") and kind "begin " this yields "[date] thread Foo.run:
        // begin x=5".
        StringBuilder sb = new StringBuilder().append('[').append(new java.util.Date()).append("] ")
            .append(Thread.currentThread().getName()).append(' ').append(cls).append('.')
            .append(n > 0 ? args[n - 1] : "").append(": ").append(kind);
        // Only the arguments before class and location form the message body, concatenated with no
        // separators.
        for (int i = 0; i < n - 2; i++)
            sb.append(args[i]);
        to.log(sb.toString());
    }

    private static boolean inComponents(String cls) {
        // Blank list entries are skipped and matching is by substring, so "rmi" selects
        // "com.ibm.rmi.ClientGIOP".
        for (String comp : trace_comp_list.split(","))
            if (!comp.trim().isEmpty() && cls.contains(comp.trim()))
                return true;
        return false;
    }

    public static String str(Object o) {
        return String.valueOf(o);
    }

    public static String hex(int i) {
        return "0x" + Integer.toHexString(i);
    }

    public static String clz(Object o) {
        return o == null ? "null" : o.getClass().getName();
    }

    /**
     * The Throwable is created only to capture the current call stack under the given label.
     */
    public static String stack(String label) {
        return stack(new Throwable(label));
    }

    private static String stack(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    public static TrcLogger logger() {
        return logger;
    }

    /**
     * Replacing the logger affects every later trace call in the JVM.
     */
    public static void logger(TrcLogger l) {
        logger = l;
    }

    public static TrcLogger msgLogger() {
        return msgLogger;
    }

    public static void msgLogger(TrcLogger l) {
        msgLogger = l;
    }

    /** Inside an applet, trace cannot go to a file. */
    public static void inApplet(boolean b) {
        // Only stored here; it has no effect on the write path.
        inApplet = b;
    }

    public static boolean inApplet() {
        return inApplet;
    }
}
