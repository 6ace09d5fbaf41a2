/*
 * Exposes a partner ORB's major, minor and extended version numbers.
 */
package com.ibm.CORBA.iiop;

/** The version a partner ORB sent in its service context. */
public interface PartnerVersion {
    int getPartnerMajor();

    int getPartnerMinor();

    short getPartnerExtended();
}
