/*
 * Parses and builds IOR profiles from their encapsulated bytes. The data constructor decodes an
 * IIOP body (version, host, port, key and, from 1.1, tagged components) or a multiple-components
 * body, and keeps data unchanged for write, so profiles with other tags pass through as raw
 * octets. make encodes a new body from a listener template and feeds it back through that
 * constructor, so the fields always match the bytes.
 */
package com.ibm.CORBA.iiop;

import org.omg.IOP.TaggedComponent;

/** An IOR profile: IIOP (components from 1.1), multiple-components (the key), or other, kept as it came. */
public class Profile {
    public static final int TAG_INTERNET_IOP = 0, TAG_MULTIPLE_COMPONENTS = 1;
    public static final int TAG_ORB_TYPE = 0, TAG_CODE_SETS = 1, TAG_COMPLETE_OBJECT_KEY = 5;

    private final int tag;
    /**
     * The encapsulated body; null for a listener template, which has only host, port and minor.
     */
    private byte[] data;
    private byte minor;
    private String host;
    private int port;
    private ObjectKey key;
    private TaggedComponent[] components = {};

    /** A listener's address: the template of this ORB's profiles. */
    public Profile(String host, int port, byte minor) {
        this.tag = TAG_INTERNET_IOP;
        this.host = host;
        this.port = port;
        this.minor = minor;
    }

    public Profile(com.ibm.rmi.iiop.ORB orb, int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
        if (tag != TAG_INTERNET_IOP && tag != TAG_MULTIPLE_COMPONENTS)
            return;
        CDRInputStream in = orb.encapsulationStream(data);
        if (tag == TAG_INTERNET_IOP) {
            // The major version octet is read and not kept.
            in.read_octet();
            minor = in.read_octet();
            host = in.read_string();
            // The port is an unsigned short: 0xffff read as -1 becomes 65535.
            port = in.read_ushort() & 0xffff;
            key = new ObjectKey(readOctets(in));
        }
        // IIOP 1.0 bodies end after the key; 1.1 and later, and multiple-components bodies, carry
        // a component list.
        if (tag == TAG_MULTIPLE_COMPONENTS || minor > 0) {
            components = new TaggedComponent[in.read_long()];
            for (int i = 0; i < components.length; i++)
                components[i] = new TaggedComponent(in.read_long(), readOctets(in));
        }
        // Falls back to the complete-object-key component when the body has no key field, as for
        // multiple-components profiles.
        byte[] k = getComponent(TAG_COMPLETE_OBJECT_KEY);
        if (key == null && k != null)
            key = new ObjectKey(k);
    }

    /** A null template gives a multiple-components profile with no IIOP address. */
    public static Profile make(com.ibm.rmi.iiop.ORB orb, Profile template, ObjectKey key, java.util.List<TaggedComponent> comps) {
        // The key becomes the first component and is inserted into the caller's list, which must
        // therefore be modifiable.
        if (template == null)
            comps.add(0, new TaggedComponent(TAG_COMPLETE_OBJECT_KEY, key.getBytes()));
        int tag = template == null ? TAG_MULTIPLE_COMPONENTS : TAG_INTERNET_IOP;
        return new Profile(orb, tag, orb.encapsulate(out -> {
            if (template != null) {
                out.write_octet((byte) 1);
                out.write_octet(template.minor);
                out.write_string(template.host);
                // Ports above 32767 wrap in the short cast and come back through the & 0xffff in
                // the constructor.
                out.write_ushort((short) template.port);
                writeOctets(out, key.getBytes());
            }
            if (template == null || template.minor > 0) {
                out.write_long(comps.size());
                for (TaggedComponent c : comps) {
                    out.write_long(c.tag);
                    writeOctets(out, c.component_data);
                }
            }
        }));
    }

    public static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] b = new byte[in.read_long()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    public static void writeOctets(org.omg.CORBA.portable.OutputStream out, byte[] b) {
        out.write_long(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        out.write_long(tag);
        writeOctets(out, data);
    }

    public int getTag() {
        return tag;
    }

    public boolean isIIOP() {
        return tag == TAG_INTERNET_IOP;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte getMinor() {
        return minor;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /** First with this tag, or null. */
    public byte[] getComponent(int componentTag) {
        for (TaggedComponent c : components)
            if (c.tag == componentTag)
                return c.component_data;
        return null;
    }

    /** Same address and key. */
    public boolean isEquivalent(Profile p) {
        // Minor version and components are not compared; when both keys are null, the raw bodies
        // must match.
        return tag == p.tag && port == p.port && java.util.Objects.equals(host, p.host) && java.util.Objects.equals(key, p.key)
            && (key != null || java.util.Arrays.equals(data, p.data));
    }

    public String toString() {
        return isIIOP() ? "IIOP 1." + minor + " " + host + ":" + port + " " + key : "Profile[tag=" + tag + ", key=" + key + "]";
    }
}
