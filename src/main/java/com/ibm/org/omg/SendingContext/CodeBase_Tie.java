package com.ibm.org.omg.SendingContext;

// PLACEHOLDER: issue 5 fills this in.
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl {
    public CodeBase_Tie(com.ibm.rmi.io.FVDCodeBaseImpl impl) { }
    public String[] _ids() { return new String[] {"IDL:omg.org/SendingContext/CodeBase:1.0"}; }
}
