/*
 * Runs each connection's read loop on a cached pool of daemon threads: startReader gives the loop
 * to an idle thread or to a new one, and a thread left idle for sixty seconds ends. init must run
 * before startReader. daemon is also the thread factory used by the thread pool and the transport
 * manager.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ReaderPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The default reader pool: a daemon thread per connection, reused after it closes. */
public class ReaderPoolImpl implements ReaderPool {
    private ExecutorService readers;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        readers = Executors.newCachedThreadPool(daemon("ORB.reader"));
    }

    public void startReader(Runnable readLoop) {
        readers.execute(readLoop);
    }

    static ThreadFactory daemon(String name) {
        return r -> {
            // All threads from one factory share the same name, and daemon threads don't keep the
            // JVM running.
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
