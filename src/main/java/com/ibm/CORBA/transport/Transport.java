/*
 * Plug-in contract that opens the listening and outgoing sockets of the IIOP transport, given host
 * and port plus a backlog or connect timeout.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Makes the sockets of the IIOP transport. */
public interface Transport extends Plugin {
    ServerSocket listen(String host, int port, int backlog) throws IOException;

    Socket connect(String host, int port, int timeout) throws IOException;
}
