/*
 * A Dynamic Invocation request. The constructor fills any missing list, result or context list
 * from the ORB, and callers add arguments as Anys. send marshals the arguments through the
 * target's delegate, reads the result and out values back into the same Anys, and records failures
 * in env instead of throwing them. invoke and send_oneway run send on the caller's thread, while
 * send_deferred hands the request to AsynchInvoke on a new thread. poll_response and get_response
 * watch the done flag that send sets under the request's lock.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;

/** A DII request; exceptions go into env(), the exception list's as UnknownUserException. */
public class RequestImpl extends org.omg.CORBA.Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private org.omg.CORBA.Context ctx;
    private final String operation;
    private final org.omg.CORBA.NVList args;
    private final NamedValue result;
    private final org.omg.CORBA.ExceptionList exceptions;
    private final org.omg.CORBA.ContextList contexts;
    private final org.omg.CORBA.Environment env = new EnvironmentImpl();
    private boolean done;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, org.omg.CORBA.Context ctx, String operation,
                       org.omg.CORBA.NVList args, NamedValue result, org.omg.CORBA.ExceptionList exceptions,
                       org.omg.CORBA.ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        this.args = args != null ? args : orb.create_list(0);
        // The default result is an unnamed ARG_OUT value whose type is then set to void, so send
        // skips reading a return value.
        this.result = result != null ? result : orb.create_named_value("", null, ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        // The parameter is tested, not the field, so a caller-supplied result keeps its own type.
        if (result == null)
            this.result.value().type(orb.get_primitive_tc(TCKind.tk_void));
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public org.omg.CORBA.NVList arguments() {
        return args;
    }

    public NamedValue result() {
        return result;
    }

    public org.omg.CORBA.Environment env() {
        return env;
    }

    public org.omg.CORBA.ExceptionList exceptions() {
        return exceptions;
    }

    public org.omg.CORBA.ContextList contexts() {
        return contexts;
    }

    public org.omg.CORBA.Context ctx() {
        return ctx;
    }

    public void ctx(org.omg.CORBA.Context c) {
        ctx = c;
    }

    /**
     * Each add_*_arg method returns the new item's Any for the caller to fill. Its flags decide
     * whether send writes it, reads it back, or both.
     */
    public Any add_in_arg() {
        return args.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return args.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return args.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return args.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return args.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return args.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(org.omg.CORBA.TypeCode tc) {
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        send(true);
    }

    public void send_oneway() {
        send(false);
    }

    public void send_deferred() {
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return done;
    }

    /**
     * Blocks until send sets done. On interrupt it restores the interrupt status and returns,
     * possibly before the response has arrived.
     */
    public synchronized void get_response() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void send(boolean responseExpected) {
        org.omg.CORBA.portable.Delegate d = ((org.omg.CORBA.portable.ObjectImpl) target)._get_delegate();
        try {
            // Each RemarshalException from the delegate repeats the whole request, building a new
            // output stream.
            while (true) {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    org.omg.CORBA.portable.OutputStream out = d.request(target, operation, responseExpected);
                    // IN and INOUT values are written in list order, and OUT values are not sent.
                    // The list order must match the operation's parameter order.
                    for (int i = 0; i < args.count(); i++)
                        if (args.item(i).flags() != ARG_OUT.value)
                            args.item(i).value().write_value(out);
                    in = d.invoke(target, out);
                    // A oneway request reads nothing back.
                    if (responseExpected) {
                        // The reply is read as the result first, then INOUT and OUT arguments in
                        // list order. Each is read with the TypeCode already in its Any, so out
                        // types must be set before invoking.
                        if (result.value().type().kind() != TCKind.tk_void)
                            result.value().read_value(in, result.value().type());
                        for (int i = 0; i < args.count(); i++)
                            if (args.item(i).flags() != ARG_IN.value)
                                args.item(i).value().read_value(in, args.item(i).value().type());
                    }
                    break;
                } catch (RemarshalException e) {
                    // sent again to where the forward points
                } catch (ApplicationException e) {
                    // A user exception ends the loop and is stored, not thrown.
                    env.exception(userException(e));
                    break;
                } finally {
                    // Runs after every attempt, including remarshalled ones. in is null when
                    // invoke did not return a reply.
                    d.releaseReply(target, in);
                }
            }
        } catch (org.omg.CORBA.SystemException e) {
            env.exception(e);
        } catch (org.omg.CORBA.Bounds e) {
            env.exception(new org.omg.CORBA.INTERNAL(e.toString()));
        }
        // done is set on every path that reaches here, and notifyAll wakes get_response waiters.
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }

    /** Read into an Any by the exception list's TypeCode of that id. */
    private Exception userException(ApplicationException e) throws org.omg.CORBA.Bounds {
        // The reply's repository id is compared with each listed TypeCode's id, and the first
        // match wins. For example, reply id "IDL:M/E:1.0" with that TypeCode in the list yields an
        // UnknownUserException wrapping an Any read with it.
        for (int i = 0; i < exceptions.count(); i++) {
            try {
                if (exceptions.item(i).id().equals(e.getId()))
                    return new org.omg.CORBA.UnknownUserException(AnyImpl.read(e.getInputStream(), exceptions.item(i)));
            } catch (org.omg.CORBA.TypeCodePackage.BadKind x) {
                // not an exception TypeCode
            }
        }
        // An id that is not in the list becomes UNKNOWN.
        return new org.omg.CORBA.UNKNOWN("user exception " + e.getId() + " not in the exception list");
    }
}
