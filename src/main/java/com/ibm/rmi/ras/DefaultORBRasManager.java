/*
 * Returns a fresh TrcLogger on each call and ignores all four arguments; each logger starts with
 * logging off and writes to stderr.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;

/** The default RAS manager: loggers writing to stderr until told otherwise. */
public class DefaultORBRasManager implements ORBRasManager {
    public TrcLogger createOrbTrcLogger(String org, String product, String component, String name) {
        return new TrcLogger();
    }

    public TrcLogger createOrbMsgLogger(String org, String product, String component, String name) {
        return new TrcLogger();
    }
}
