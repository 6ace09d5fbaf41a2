/*
 * Server-side skeleton for the SendingContext CodeBase interface. _invoke creates the reply stream
 * first, reads each operation's arguments from the request, calls the matching FVDCodeBaseImpl
 * method and writes the result into that reply.
 */
package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** The CodeBase servant, answering with an FVDCodeBaseImpl. */
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
    private final com.ibm.rmi.io.FVDCodeBaseImpl impl;

    public CodeBase_Tie(com.ibm.rmi.io.FVDCodeBaseImpl impl) {
        this.impl = impl;
    }

    public String[] _ids() {
        // Both the CodeBase and RunTime repository ids are reported, so the servant answers type
        // checks for either interface.
        return new String[] {org.omg.SendingContext.CodeBaseHelper.id(), org.omg.SendingContext.RunTimeHelper.id()};
    }

    public OutputStream _invoke(String op, InputStream in, org.omg.CORBA.portable.ResponseHandler rh) {
        // The reply exists before dispatch so every branch writes its result into the same stream
        // that is returned.
        OutputStream out = rh.createReply();
        switch (op) {
            case "get_ir" -> out.write_Object(impl.get_ir());
            // The two operation names share one handler: each reads one string argument and writes
            // back one string.
            case "implementation", "implementationx" -> out.write_string(impl.implementation(in.read_string()));
            case "implementations" -> RepositoryIdSeqHelper.write(out, impl.implementations(RepositoryIdSeqHelper.read(in)));
            case "meta" -> org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.write(out, impl.meta(in.read_string()));
            case "metas" -> org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper.write(out, impl.metas(RepositoryIdSeqHelper.read(in)));
            case "bases" -> RepositoryIdSeqHelper.write(out, impl.bases(in.read_string()));
            // An unrecognised operation name raises BAD_OPERATION carrying that name; the reply
            // already created is not returned.
            default -> throw new org.omg.CORBA.BAD_OPERATION(op);
        }
        return out;
    }
}
