package com.ibm.CORBA.iiop;

/**
 * The code sets an ORB supports: the TAG_CODE_SETS component of its IORs.
 */
public interface CodeSetComponentInfo {
    /** The component's content. */
    void write(org.omg.CORBA.portable.OutputStream out);

    /** The char and wchar code sets a client with these code sets uses with the server's. */
    int[] negotiate(CodeSetComponentInfo server);
}
