/*
 * Answers INIT calls through the portable InvokeHandler path: each call takes a snapshot of the
 * ORB's registered initial references, drops the local objects and replies from that snapshot.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/**
 * The INS service INIT: get(string name) -> Object (a null reference for an unknown name) and
 * list() -> sequence<string>, over this ORB's registered initial references that are not local.
 */
public class BootstrapServant extends ObjectImpl implements InvokeHandler {
    private final ORB orb;

    public BootstrapServant(ORB orb) {
        this.orb = orb;
    }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/CORBA/InitialReferences:1.0"};
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // A sorted copy, so list returns names in order and removing entries never touches the
        // ORB's own registry.
        var refs = new java.util.TreeMap<>(orb.initialReferenceClient.registered);
        refs.values().removeIf(o -> o instanceof LocalObject);
        boolean get = op.equals("get");
        // Any other operation fails before the request body is read.
        if (!get && !op.equals("list"))
            throw new BAD_OPERATION(op);
        String name = get ? in.read_string() : null;
        var out = rh.createReply();
        if (get)
            out.write_Object(refs.get(name));
        else
            StringSeqHelper.write(out, refs.keySet().toArray(new String[0]));
        return out;
    }
}
