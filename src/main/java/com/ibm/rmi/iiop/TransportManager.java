/*
 * Owns the listening socket, its accept thread and the set of live connections, and opens sockets
 * through the Transport plug-in. initTransports starts listening the first time it is called;
 * inbound and outbound connections both pass through start, which records the connection, closes
 * idle outbound ones past the limit and starts its read loop. getConnection reuses or opens
 * outbound connections for each host and port. answer records the threads handling requests so
 * that shutdown can wait for them; shutdown closes the listener, waits if asked, then closes every
 * connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/** The listener and the open connections, through the transport plug-in. */
public class TransportManager {
    private static final String CLASS = TransportManager.class.getName();

    private final ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private Thread acceptor;
    /** The threads answering a request, from its dispatch to its reply. */
    private final java.util.Set<Thread> answering = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private Profile serverProfile;
    /**
     * A concurrent set, so it can be iterated while connections are added or removed.
     */
    private final java.util.Set<Connection> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public TransportManager(ORB orb) {
        this.orb = orb;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /** Listens once; port 0 means any free port. */
    public synchronized void initTransports() {
        // Synchronized and idempotent: once a listener exists, later calls, including the one in
        // every getServerIIOPProfile, return at once.
        if (listener != null)
            return;
        try {
            listener = transport.listen(orb.getUserSpecifiedLocalHost(), orb.getListenerPort(), orb.getSocketQueueDepth());
        } catch (IOException e) {
            throw new COMM_FAILURE("cannot listen on " + orb.getORBServerHost() + ":" + orb.getListenerPort() + ": " + e,
                0, CompletionStatus.COMPLETED_NO);
        }
        // Uses the port actually bound, so a configured port of 0 advertises the port the system
        // chose.
        serverProfile = new Profile(orb.getORBServerHost(), listener.getLocalPort(), orb.getMaxGIOPMinor());
        if (Trc.enabled())
            Trc.info(Trc.FINE, "Listening on ", serverProfile, CLASS, "initTransports");
        (acceptor = ReaderPoolImpl.daemon("ORB.listener:" + listener.getLocalPort()).newThread(this::accept)).start();
    }

    private void accept() {
        try {
            while (true) {
                // Blocks until a client connects; closing the listener in shutdown ends the loop
                // through the IOException.
                Socket s = listener.accept();
                int linger = orb.getServerSocketLingerTime();
                // A linger time of 0 or less turns SO_LINGER off.
                s.setSoLinger(linger > 0, linger);
                s.setKeepAlive(orb.getServerKeepAlive());
                s.setTcpNoDelay(true);
                start(new Connection(orb, this, s, true));
            }
        } catch (IOException e) {
            if (Trc.enabled())
                Trc.info(Trc.FINE, "Listener ended: ", e, CLASS, "accept");
        }
    }

    public Profile getServerIIOPProfile() {
        initTransports();
        return serverProfile;
    }

    public java.util.Collection<Connection> getConnectionTable() {
        return connections;
    }

    /** An idle connection, a new one below ConnectionMultiplicity, else the least busy. */
    public Connection getConnection(Profile p) {
        if (!p.isIIOP())
            throw new COMM_FAILURE("no IIOP profile in the reference", 0, CompletionStatus.COMPLETED_NO);
        Connection best = null;
        int count = 0;
        for (Connection c : connections) {
            // Only outbound connections to the same port and resolved address count, with the host
            // compared as an IP string.
            if (!c.inbound && c.port == p.getPort() && c.host.equals(address(p.getHost()))) {
                count++;
                if (best == null || c.pendingCount() < best.pendingCount())
                    best = c;
            }
        }
        // Reuses a connection when the least busy one is idle or the multiplicity is reached: with
        // multiplicity 2 and one busy connection a second is opened; with two busy connections the
        // less busy one is shared.
        if (best != null && (best.pendingCount() == 0 || count >= orb.getConnectionMultiplicity()))
            return best;
        try {
            Socket s = transport.connect(p.getHost(), p.getPort(), orb.getConnectTimeout());
            int linger = orb.getClientSocketLingerTime();
            s.setSoLinger(linger > 0, linger);
            s.setTcpNoDelay(true);
            return start(new Connection(orb, this, s, false));
        } catch (IOException e) {
            throw new COMM_FAILURE("cannot connect to " + p.getHost() + ":" + p.getPort() + ": " + e, 0,
                CompletionStatus.COMPLETED_NO);
        }
    }

    private static String address(String host) {
        try {
            return java.net.InetAddress.getByName(host).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            // A name that cannot be resolved is compared as written.
            return host;
        }
    }

    /** Past MaxOpenConnections, closes idle outbound ones down to MinOpenConnections. */
    private Connection start(Connection c) {
        connections.add(c);
        // With a high mark of 100 and a low mark of 80, the 101st connection starts closing idle
        // outbound connections other than the new one, checking before each close whether more
        // than 80 remain.
        if (connections.size() > orb.getHighWaterMark()) {
            for (Connection old : connections)
                if (connections.size() > orb.getLowWaterMark() && old != c && !old.inbound && old.pendingCount() == 0)
                    old.close(false);
        }
        // Under CFW each connection gets its own daemon reader thread instead of one from the
        // reader pool.
        if (orb.useCFW())
            ReaderPoolImpl.daemon("ORB.reader").newThread(c).start();
        else
            orb.getReaderPool().startReader(c);
        return c;
    }

    void remove(Connection c) {
        connections.remove(c);
    }

    void answer(Runnable work) {
        // The thread stays registered for the whole run, so ORB.shutdown(true) can refuse to wait
        // from inside a request.
        answering.add(Thread.currentThread());
        try {
            work.run();
        } finally {
            answering.remove(Thread.currentThread());
            // The removal comes before the notify under the lock, so a shutdown waiting for an
            // empty set is woken.
            synchronized (answering) {
                answering.notifyAll();
            }
        }
    }

    boolean answering() {
        return answering.contains(Thread.currentThread());
    }

    /** Clients are told with CloseConnection; with wait, once the listener has ended and the requests are answered. */
    public void shutdown(boolean wait) {
        try {
            if (listener != null)
                listener.close();
            // The acceptor ends once listener.close makes accept throw.
            if (wait && acceptor != null)
                acceptor.join();
            synchronized (answering) {
                // Loops because a wake-up only means that some answer has ended.
                while (wait && !answering.isEmpty())
                    answering.wait();
            }
        } catch (IOException e) {
            // closing anyway
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the connections are still closed below.
            Thread.currentThread().interrupt();
        }
        for (Connection c : connections)
            c.close(true);
    }
}
