/*
 * Two separate checks: logVersions traces the ORB and Java versions at FINE only when tracing is
 * enabled, and checkVersions warns when the running Java's feature release is below JAVA_RELEASE.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

/** Traces the ORB and Java versions; warns when Java is older than the build's. */
public final class Version {
    private static final String CLASS = Version.class.getName();

    public static final int JAVA_RELEASE = 17;

    private Version() {
    }

    public static void logVersions() {
        // The guard skips the property lookups and the argument array when tracing is off.
        if (Trc.enabled())
            Trc.info(Trc.FINE, "ORB version ", PartnerVersionUtil.getORB_MAJOR(), ".", PartnerVersionUtil.getORB_MINOR(),
                ", Java ", System.getProperty("java.version"), " from ", System.getProperty("java.vendor"), CLASS, "logVersions");
    }

    public static void checkVersions() {
        // Only the feature number counts: 16 warns, while 17 and later do not, whatever the
        // update.
        if (Runtime.version().feature() < JAVA_RELEASE)
            Trc.warn("Java ", Runtime.version(), " is older than the release the ORB is built for (",
                JAVA_RELEASE, ")", CLASS, "checkVersions");
    }
}
