package com.ibm.CORBA.channel.orb;

/**
 * Whether requests run on the ORB's thread pool (ALWAYS) or on the thread that read them (NEVER).
 */
public enum ORBWorkQueueUsePolicy {
    ALWAYS, NEVER
}
