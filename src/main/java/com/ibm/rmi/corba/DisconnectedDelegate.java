/*
 * Stands in as the delegate for an object whose servant is gone. Every method shown, including
 * duplicate, release and orb, throws OBJECT_NOT_EXIST with COMPLETED_NO instead of acting.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/** A disconnected servant's delegate: every operation raises OBJECT_NOT_EXIST. */
public class DisconnectedDelegate extends org.omg.CORBA_2_3.portable.Delegate {
    /**
     * A new exception on each call, so its stack trace shows the caller that touched the dead
     * reference.
     */
    private static OBJECT_NOT_EXIST gone() {
        return new OBJECT_NOT_EXIST("object has been disconnected", 1229126547, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw gone();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        throw gone();
    }

    public void release(org.omg.CORBA.Object self) {
        // Even release throws, so code that releases references must expect OBJECT_NOT_EXIST here
        // too.
        throw gone();
    }

    public boolean is_a(org.omg.CORBA.Object self, String id) {
        throw gone();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        throw gone();
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        throw gone();
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        throw gone();
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList exceptions, org.omg.CORBA.ContextList contexts) {
        throw gone();
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        // Stubs call this first when building a request, so the failure comes before anything is
        // marshalled.
        throw gone();
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        throw gone();
    }
}
