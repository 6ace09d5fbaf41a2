/*
 * Reports this ORB's version 1.1 and decides from a partner's major and minor version whether Java
 * chars go as wchar.
 */
package com.ibm.rmi.util;

/** This ORB's version for partners, and what a partner's version tells. */
public final class PartnerVersionUtil {
    private static final int ORB_MAJOR = 1, ORB_MINOR = 1;

    private PartnerVersionUtil() {
    }

    public static int getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static int getORB_MINOR() {
        return ORB_MINOR;
    }

    public static int pack(int major, int minor) {
        // Major in the high 16 bits, minor masked to the low 16: pack(1,1) is 65537 and pack(1,0)
        // is 65536, so a signed compare orders versions while major stays below 32768.
        return (major << 16) | (minor & 0xffff);
    }

    /** Partners from version 1.1 on send Java chars as wchar. */
    public static boolean useWChar(int major, int minor) {
        // 1.0 gives false; 1.1, 1.5 and 2.0 give true.
        return pack(major, minor) >= pack(1, 1);
    }
}
