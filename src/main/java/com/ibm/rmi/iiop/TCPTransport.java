/*
 * Opens plain TCP server and client sockets for the transport manager; init keeps no state.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The default transport: plain TCP; a null listen host means every local address. */
public class TCPTransport implements Transport {
    public void init(com.ibm.CORBA.iiop.ORB orb) {
    }

    public ServerSocket listen(String host, int port, int backlog) throws IOException {
        ServerSocket s = new ServerSocket();
        // backlog limits how many pending connections can wait to be accepted.
        s.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port), backlog);
        return s;
    }

    public Socket connect(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        // timeout is in milliseconds, and 0 waits without limit.
        s.connect(new InetSocketAddress(host, port), timeout);
        return s;
    }
}
