/*
 * Represents an interoperable object reference as a type id plus tagged profiles. It can be built
 * from a listener template with this ORB's standard components, read from or written to CDR, or
 * converted to and from the stringified "IOR:" hex form via an encapsulation. Callers use the
 * first profile for addressing and all profiles when connecting.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.IOP.TaggedComponent;

/** A type id and its profiles; the first IIOP one is used. */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /**
     * With no profiles this reference reports isNull and getProfile returns null.
     */
    public static final IOR NULL = new IOR(null, "", new Profile[0]);

    /** In the TAG_ORB_TYPE component of this ORB's references. */
    public static final int ORB_TYPE = 0x49424d00;

    private final ORB orb;
    private final String typeId;
    private final Profile[] profiles;

    public IOR(ORB orb, String typeId, Profile[] profiles) {
        this.orb = orb;
        this.typeId = typeId;
        this.profiles = profiles;
    }

    /** From the listener template (null: no IIOP address), with ORB type, code set and interceptor components. */
    public IOR(ORB orb, String typeId, Profile template, com.ibm.CORBA.iiop.ObjectKey key) {
        // Always a single profile built from the template and key.
        this(orb, typeId, new Profile[] {Profile.make(orb, template, key, components(orb))});
    }

    /**
     * ORB type first, then code sets, then whatever the interceptors append to the same list.
     */
    private static java.util.List<TaggedComponent> components(ORB orb) {
        java.util.List<TaggedComponent> l = new java.util.ArrayList<>();
        l.add(new TaggedComponent(Profile.TAG_ORB_TYPE, orb.encapsulate(out -> out.write_ulong(ORB_TYPE))));
        l.add(new TaggedComponent(Profile.TAG_CODE_SETS, orb.encapsulate(out -> orb.getCodeSetComponentInfo().write(out))));
        orb.getInterceptorManagerWithoutStateCheck().establishComponents(l);
        return l;
    }

    /**
     * Wire order is the type id, a profile count, then each profile's tag and octet sequence.
     */
    public IOR(ORB orb, org.omg.CORBA.portable.InputStream in) {
        this.orb = orb;
        typeId = in.read_string();
        profiles = new Profile[in.read_long()];
        for (int i = 0; i < profiles.length; i++)
            profiles[i] = new Profile(orb, in.read_long(), Profile.readOctets(in));
    }

    public static IOR parse(ORB orb, String str) {
        // The first four characters are skipped as the prefix; the rest must be an even number of
        // hex digits, two per byte.
        String hex = str.substring(4);
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
            throw new BAD_PARAM("bad stringified IOR: " + str, 1330446345, CompletionStatus.COMPLETED_NO);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        try {
            // Decoding errors in the bytes surface as BAD_PARAM with the same minor code as a
            // malformed string.
            return new IOR(orb, orb.encapsulationStream(b));
        } catch (org.omg.CORBA.MARSHAL e) {
            throw new BAD_PARAM("bad stringified IOR: " + e.getMessage(), 1330446345, CompletionStatus.COMPLETED_NO);
        }
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        out.write_string(typeId);
        out.write_long(profiles.length);
        for (Profile p : profiles)
            p.write(out);
    }

    public String stringify() {
        return stringify(orb);
    }

    public String stringify(org.omg.CORBA.ORB orb) {
        // The given ORB must be this ORB class for the cast to work.
        byte[] b = ((ORB) orb).encapsulate(this::write);
        StringBuilder sb = new StringBuilder("IOR:");
        // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf keeps
        // negative bytes in range, so -85 becomes "ab".
        for (byte x : b)
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        return sb.toString();
    }

    public boolean isNull() {
        return profiles.length == 0;
    }

    public String getTypeId() {
        return typeId;
    }

    public Profile getProfile() {
        // Always the first profile, whatever its tag.
        return profiles.length == 0 ? null : profiles[0];
    }

    public Profile[] getProfiles() {
        return profiles;
    }

    /** Same addresses and keys. */
    public boolean isEquivalent(IOR other) {
        // Profiles are compared pairwise in order and the type id is not compared.
        if (other.profiles.length != profiles.length)
            return false;
        for (int i = 0; i < profiles.length; i++)
            if (!profiles[i].isEquivalent(other.profiles[i]))
                return false;
        return true;
    }

    public String toString() {
        return "IOR[" + typeId + ", " + java.util.Arrays.toString(profiles) + "]";
    }
}
