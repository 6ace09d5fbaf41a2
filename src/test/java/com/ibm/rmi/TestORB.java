/*
 * Gives tests ORBs started through the public ORB.init and keeps them in a list that the @After
 * method destroys. Helpers read a reference's IOR, write a temp file and make a call that takes
 * and returns a string. Echo is the servant the tests connect; it reads its single string argument
 * and then dispatches on the operation name.
 */
package com.ibm.rmi;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** Starts ORBs as users do and destroys them after each test; a servant the tests call. */
public abstract class TestORB {
    private final java.util.List<org.omg.CORBA.ORB> orbs = new java.util.ArrayList<>();

    /** ORB.init with these "key=value" settings. */
    protected com.ibm.CORBA.iiop.ORB init(String... settings) {
        // new String[0] selects the args form of ORB.init.
        return init(new String[0], settings);
    }

    /** ORB.init(args, props), or ORB.init(applet, props) when from is an Applet. */
    protected com.ibm.CORBA.iiop.ORB init(Object from, String... settings) {
        java.util.Properties p = new java.util.Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // Each setting is split at its first '=', so a value may contain '='; a setting without
        // one throws StringIndexOutOfBoundsException.
        for (String s : settings)
            p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        // Anything that is not an Applet must be a String[], or the cast throws.
        org.omg.CORBA.ORB o = from instanceof java.applet.Applet ? org.omg.CORBA.ORB.init((java.applet.Applet) from, p)
            : org.omg.CORBA.ORB.init((String[]) from, p);
        // Recorded before returning, so ORBs of a test that later fails still get destroyed.
        orbs.add(o);
        return (com.ibm.CORBA.iiop.ORB) o;
    }

    protected static IOR ior(org.omg.CORBA.Object o) {
        // Assumes the reference's delegate is this ORB's ClientSubcontract and casts its marshal
        // result to IOR.
        return (IOR) ((com.ibm.CORBA.iiop.ClientSubcontract) ((ObjectImpl) o)._get_delegate()).marshal();
    }

    protected static java.nio.file.Path file(String content) throws Exception {
        var f = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("ref", ".txt"), content);
        // Removed when the JVM exits, not when the test ends.
        f.toFile().deleteOnExit();
        return f;
    }

    @org.junit.After
    public void destroyORBs() {
        // Destroys every ORB that init gave out during the test, even one that failed.
        orbs.forEach(org.omg.CORBA.ORB::destroy);
    }

    /** Calls op on ref with a string argument; the string result, or null for a oneway. */
    public static String call(org.omg.CORBA.Object ref, String op, String arg, boolean responseExpected)
        throws org.omg.CORBA.portable.ApplicationException {
        ObjectImpl o = (ObjectImpl) ref;
        // RemarshalException asks for the request to be rebuilt, so the whole request, argument
        // included, is written again.
        while (true) {
            try {
                OutputStream out = o._request(op, responseExpected);
                out.write_string(arg);
                InputStream in = o._invoke(out);
                // _invoke gives null for a oneway; an ApplicationException from raise passes to
                // the caller.
                return in == null ? null : in.read_string();
            } catch (org.omg.CORBA.portable.RemarshalException e) {
                // again
            }
        }
    }

    /**
     * echo returns its argument; sleep waits that many ms; raise raises the user exception
     * IDL:test/Oops:1.0; fail raises NO_PERMISSION minor 7; boom a RuntimeException; note
     * records its argument; shutdown calls its ORB's shutdown(true).
     */
    public static class Echo extends ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
        /**
         * A blocking queue, so a test can poll with a timeout for notes that another thread adds.
         */
        public final java.util.concurrent.BlockingQueue<String> notes = new java.util.concurrent.LinkedBlockingQueue<>();

        public String[] _ids() {
            return new String[] {"IDL:test/Echo:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Read first for every operation, so each one, shutdown included, needs one string
            // argument.
            String arg = in.read_string();
            switch (op) {
                case "sleep":
                    try {
                        Thread.sleep(Long.parseLong(arg));
                    } catch (InterruptedException e) {
                        // Restores the flag, then still replies with the argument.
                        Thread.currentThread().interrupt();
                    }
                    break;
                case "raise":
                    // An exception reply: the repository id, then the argument as the exception's
                    // one field.
                    OutputStream ex = rh.createExceptionReply();
                    ex.write_string("IDL:test/Oops:1.0");
                    ex.write_string(arg);
                    return ex;
                case "fail":
                    throw new org.omg.CORBA.NO_PERMISSION(arg, 7, org.omg.CORBA.CompletionStatus.COMPLETED_YES);
                case "boom":
                    throw new IllegalStateException(arg);
                case "shutdown":
                    // Waits for completion, and the reply is written only after shutdown returns.
                    _orb().shutdown(true);
                    break;
                case "note":
                    notes.add(arg);
                    // Returns no reply stream, so the operation suits oneway calls.
                    return null;
                case "echo":
                    break;
                default:
                    throw new org.omg.CORBA.BAD_OPERATION(op);
            }
            OutputStream out = rh.createReply();
            out.write_string(arg);
            return out;
        }
    }
}
