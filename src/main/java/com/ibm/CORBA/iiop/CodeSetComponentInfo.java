/*
 * Code set data for IORs: written as a component and negotiated against a server's to choose the
 * code sets.
 */
package com.ibm.CORBA.iiop;

/** The TAG_CODE_SETS component of this ORB's IORs. */
public interface CodeSetComponentInfo {
    void write(org.omg.CORBA.portable.OutputStream out);

    /** The char and wchar code sets to use with that server. */
    int[] negotiate(CodeSetComponentInfo server);
}
