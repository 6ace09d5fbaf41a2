/*
 * Builds one GIOP message in the CDR buffer: writeHeader writes the 12-octet header with a zero
 * size, the caller writes the body, and then message() or send() patches the size at offset 8.
 * Code sets come from the connection when it has negotiated ones, and the header's minor version
 * also drives wchar encoding. send hands the buffer to the connection together with the fragment
 * size and then releases the buffer.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/** A GIOP message, sent on a Connection (none when colocated), fragmented past the fragment size. */
public class IIOPOutputStream extends CDROutputStream {
    /**
     * GIOP message type values, placed in header octet 7.
     */
    public static final int REQUEST = 0, REPLY = 1, CANCEL_REQUEST = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4,
        CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6, FRAGMENT = 7;

    protected final Connection conn;
    private final int fragmentSize;

    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, Connection c, int fragmentSize) {
        // The fragment size also serves as the buffer's growth step.
        super(orb, orb.getBufferSize(), fragmentSize);
        conn = c;
        this.fragmentSize = fragmentSize;
        if (c != null && c.codeSets != null)
            setCodeSets(c.codeSets[0], c.codeSets[1]);
    }

    public void writeHeader(int type, byte minor) {
        giopMinor = minor;
        // Magic, version 1.minor, flags octet 0, message type, and a four-octet size that is
        // filled in later.
        write_octet_array(new byte[] {'G', 'I', 'O', 'P', 1, minor, 0, (byte) type, 0, 0, 0, 0}, 0, 12);
    }

    public Connection getConnection() {
        return conn;
    }

    public byte getGIOPMinor() {
        return giopMinor;
    }

    /** The whole message, its size set. */
    public byte[] message() {
        // The size excludes the header: 100 octets written gives a size of 88.
        putLong(8, index - 12);
        return toByteArray();
    }

    public void send(int requestId) {
        putLong(8, index - 12);
        conn.send(buf, index, requestId, fragmentSize);
        releaseBuffer();
    }
}
