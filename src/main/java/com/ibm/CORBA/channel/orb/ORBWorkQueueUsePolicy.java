/*
 * Two values that select which thread runs a received request.
 */
package com.ibm.CORBA.channel.orb;

/** Requests run on the thread pool (ALWAYS) or the thread that read them (NEVER). */
public enum ORBWorkQueueUsePolicy {
    ALWAYS, NEVER
}
