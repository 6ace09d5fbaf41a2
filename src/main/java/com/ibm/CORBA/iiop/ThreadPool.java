/*
 * Plug-in contract that takes request work as Runnables and can be cleaned up.
 */
package com.ibm.CORBA.iiop;

/** Runs incoming requests when the ORB uses a work queue. */
public interface ThreadPool extends Plugin {
    void execute(Runnable work);

    void cleanup();
}
