/*
 * Executes request.invoke on whichever thread runs this task; the ORB is told through
 * notifyResponse only after invoke has returned, and only when notify was set.
 */
package com.ibm.rmi.corba;

/** Runs a deferred DII request; with notify, wakes get_next_response when done. */
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notify;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notify) {
        this.orb = orb;
        this.request = request;
        this.notify = notify;
    }

    public void run() {
        request.invoke();
        if (notify)
            orb.notifyResponse();
    }
}
