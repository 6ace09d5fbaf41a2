/*
 * Factory for the ORB's trace and message loggers, each identified by organization, product,
 * component and name strings.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.ras.TrcLogger;

/** Makes the ORB's loggers; named by com.ibm.CORBA.RasManager. */
public interface ORBRasManager {
    TrcLogger createOrbTrcLogger(String org, String product, String component, String name);

    TrcLogger createOrbMsgLogger(String org, String product, String component, String name);
}
