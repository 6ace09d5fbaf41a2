/*
 * Parses an address string once, in the constructor, into host, port, GIOP minor version and
 * whether the port was defaulted. The getters only return those fields.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/** "iiop://[1.x@]host[:port]" or corbaloc's "[iiop]:[1.x@]host[:port]"; IPv6 in brackets; port 2809 by default. */
public class IIOPAddrImpl {
    /**
     * Group 1 is the digit after "1.". Group 2 is the host: a bracketed IPv6 literal, or any run
     * without ':', '/', brackets or '@', which may be empty. Group 3 is up to five port digits. A
     * trailing '/' is allowed.
     */
    private static final java.util.regex.Pattern ADDR = java.util.regex.Pattern.compile(
        "(?i)(?:iiop://|iiop:|:)(?:1\\.(\\d)@)?(\\[[0-9a-fA-F:.]+\\]|[^:/\\[\\]@]*)(?::(\\d{1,5}))?/?");

    private final String host;
    private final int port;
    private final byte minor;
    private final boolean defaultPort;

    public IIOPAddrImpl(String addr) {
        java.util.regex.Matcher m = ADDR.matcher(addr.trim());
        if (!m.matches() || (m.group(3) != null && Integer.parseInt(m.group(3)) > 65535))
            throw new BAD_PARAM("malformed IIOP address: " + addr, 1330446346, CompletionStatus.COMPLETED_NO);
        String h = m.group(2);
        // Only the brackets are removed, so "[::1]" gives host "::1".
        host = h.startsWith("[") ? h.substring(1, h.length() - 1) : h;
        defaultPort = m.group(3) == null;
        port = defaultPort ? ORB.defaultInitialServicesPort : Integer.parseInt(m.group(3));
        // "1.2@h" gives minor 2. Without a version the minor is 0.
        minor = (byte) (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean usingDefaultPort() {
        return defaultPort;
    }

    /** 0 when none was given. */
    public byte getMinor() {
        return minor;
    }
}
