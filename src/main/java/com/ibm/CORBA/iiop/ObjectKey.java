/*
 * Builds and parses object keys as byte arrays, big-endian through ByteBuffer: a 4-octet MAGIC, a
 * 2-octet subcontract id at offset 4, a 4-octet ORB instance id at offset 6, two zero octets, then
 * the id from offset 12. A key shorter than 12 octets or not starting with MAGIC is treated as an
 * INS key, for which the getters return -1, 0 and the whole key. Equality and hashing compare
 * contents, so keys work as map keys.
 */
package com.ibm.CORBA.iiop;

/** Keys this ORB makes: magic, subcontract id, ORB instance id, object id or user key; others are INS keys. */
public class ObjectKey {
    private static final int MAGIC = 0x494f5242, HEADER = 12;

    /**
     * Kept as given and returned by getBytes without copying; changing its contents changes equals
     * and hashCode.
     */
    private final byte[] bytes;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public ObjectKey(int subcontractId, int orbInstanceId, byte[] id) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(HEADER + id.length);
        bytes = b.putInt(MAGIC).putShort((short) subcontractId).putInt(orbInstanceId).put((byte) 0).put((byte) 0).put(id).array();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isINSKey() {
        return bytes.length < HEADER || java.nio.ByteBuffer.wrap(bytes).getInt() != MAGIC;
    }

    /** -1 for an INS key. */
    public int getSubcontractId() {
        return isINSKey() ? -1 : java.nio.ByteBuffer.wrap(bytes).getShort(4);
    }

    public int getORBInstanceId() {
        return isINSKey() ? 0 : java.nio.ByteBuffer.wrap(bytes).getInt(6);
    }

    /** The object id or user key; the whole key for an INS key. */
    public byte[] getId() {
        // The INS case returns the backing array itself; otherwise the result is a copy of the
        // octets after the header.
        return isINSKey() ? bytes : java.util.Arrays.copyOfRange(bytes, HEADER, bytes.length);
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && java.util.Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }

    public String toString() {
        // Prints the id in hex as an unsigned number, so leading zero octets vanish: id {0, 1}
        // prints as 1.
        return isINSKey() ? new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1)
            : "ObjectKey[sc=" + getSubcontractId() + ", orb=" + Integer.toHexString(getORBInstanceId()) + ", id="
              + new java.math.BigInteger(1, getId()).toString(16) + "]";
    }
}
