/*
 * Wraps a ThreadPoolExecutor configured from the ORB's thread-pool settings; init must run before
 * execute, and after cleanup the pool takes no new work.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default thread pool: MinimumSize threads kept, MaximumSize at most, idle extra ones ending after
 * InactivityTimeout ms (-1: never). All busy: a growable pool adds a thread, else the caller waits.
 */
public class ThreadPoolImpl implements ThreadPool {
    private ThreadPoolExecutor executor;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        boolean growable = orb.getThreadPoolIsGrowable();
        // At least one thread, and the number of threads kept never exceeds the maximum.
        int max = Math.max(1, orb.getThreadPoolMaxSize());
        long timeout = orb.getThreadPoolTimeOut();
        // A SynchronousQueue holds no work, so each execute either finds an idle thread or starts
        // a new one up to max, and past that the handler below decides; a negative timeout becomes
        // Long.MAX_VALUE ms, so idle threads never end.
        executor = new ThreadPoolExecutor(Math.min(orb.getThreadPoolMinSize(), max), max,
            timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
            ReaderPoolImpl.daemon("ORB.thread.pool"), (work, e) -> {
                // After cleanup the executor rejects all work, and the handler throws rather than
                // run it.
                if (e.isShutdown())
                    throw new java.util.concurrent.RejectedExecutionException("the thread pool has been cleaned up");
                if (growable) {
                    // The extra thread runs outside the executor, so max does not count it and
                    // cleanup does not stop it.
                    ReaderPoolImpl.daemon("ORB.thread.pool").newThread(work).start();
                } else {
                    try {
                        // put blocks the caller until a pool thread is free to take the work.
                        e.getQueue().put(work);
                    } catch (InterruptedException x) {
                        // Restores the interrupt flag for the caller.
                        Thread.currentThread().interrupt();
                    }
                }
            });
    }

    public void execute(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        // Work that is already running is allowed to finish.
        executor.shutdown();
    }
}
