package com.ibm.rmi.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The INS service INIT: get(string name) -> Object (a null reference for an unknown name) and
 * list() -> sequence<string>, over this ORB's registered initial references that are not local.
 */
public class BootstrapServant extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
    private final ORB orb;

    public BootstrapServant(ORB orb) {
        this.orb = orb;
    }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/CORBA/InitialReferences:1.0"};
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        java.util.Map<String, org.omg.CORBA.Object> refs = orb.initialReferenceClient.remoteServices();
        if (op.equals("get")) {
            String name = in.read_string();
            OutputStream out = rh.createReply();
            out.write_Object(refs.get(name));
            return out;
        }
        if (!op.equals("list"))
            throw new org.omg.CORBA.BAD_OPERATION(op, 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        OutputStream out = rh.createReply();
        org.omg.CORBA.StringSeqHelper.write(out, refs.keySet().toArray(new String[0]));
        return out;
    }
}
