/*
 * Hook points that the request paths call on both sides, namely client send and reply receipt and
 * server receipt and reply send, plus the addition of tagged components to new IORs.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ServerRequestImpl;

/** The portable interceptor points; true: an interceptor forwarded the request or replaced the reply. */
public interface InterceptorManager {
    boolean sendRequest(ClientRequestImpl r);

    void receiveReply(ClientRequestImpl r, Exception e) throws org.omg.CORBA.portable.RemarshalException;

    boolean receiveRequest(ServerRequestImpl r, boolean first);

    boolean sendReply(ServerRequestImpl r, int status);

    void establishComponents(java.util.List<org.omg.IOP.TaggedComponent> l);
}
