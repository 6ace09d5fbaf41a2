/*
 * Answers a partner ORB's CodeBase queries about serializable Java classes named by RMI repository
 * ids. Each query turns the id back into a class through load, then reads the class's
 * serialization shape from ObjectStreamClass. That shape yields the codebase, the superclass
 * chain, and a FullValueDescription whose members and TypeCodes come from the fields sorted by
 * name. repositoryId and hash build the ids that appear inside those answers. The only state is
 * wchar, set by setPartnerVersion and read by type, so the char members of a description depend on
 * the partner version last set.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

/** This ORB's CodeBase for serializable classes; chars are wchar to partners using wchar. */
public class FVDCodeBaseImpl implements org.omg.SendingContext.CodeBaseOperations {
    /**
     * False until setPartnerVersion runs, so char fields describe as tk_char before then.
     */
    private boolean wchar;

    public void setPartnerVersion(int major, int minor, short extended) {
        wchar = com.ibm.rmi.util.PartnerVersionUtil.useWChar(major, minor);
    }

    /**
     * Takes the class name between the four-character prefix and the next colon, so RMI:a.B:...
     * loads a.B. A null id, an id with no colon after the prefix, or a class that cannot be found
     * all come out as BAD_PARAM.
     */
    private static Class<?> load(String repositoryId) {
        try {
            return javax.rmi.CORBA.Util.loadClass(repositoryId.substring(4, repositoryId.indexOf(':', 4)), null, null);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new org.omg.CORBA.BAD_PARAM("no class for " + repositoryId);
        }
    }

    /** RMI:name:hash:suid, the hash as the Java to IDL mapping defines it. */
    static String repositoryId(Class<?> c) {
        ObjectStreamClass osc = ObjectStreamClass.lookup(c);
        // Both numbers print as 16 upper-case hex digits; a class that ObjectStreamClass does not
        // describe gets 0 for the serial version.
        return String.format("RMI:%s:%016X:%016X", c.getName(), hash(c), osc == null ? 0 : osc.getSerialVersionUID());
    }

    private static long hash(Class<?> c) {
        if (c.isInterface() || !java.io.Serializable.class.isAssignableFrom(c))
            return 0;
        if (java.io.Externalizable.class.isAssignableFrom(c))
            return 1;
        try {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(b);
            // The superclass's hash goes in first, and that hash holds its own superclass's, so a
            // change in any serializable ancestor changes this hash; the recursion stops at the
            // first ancestor that is not Serializable.
            if (java.io.Serializable.class.isAssignableFrom(c.getSuperclass()))
                out.writeLong(hash(c.getSuperclass()));
            // 2 marks a class that declares its own writeObject, 1 one that does not.
            out.writeInt(custom(c) ? 2 : 1);
            for (ObjectStreamField f : fields(c)) {
                out.writeUTF(f.getName());
                // Object fields write their type signature; primitive fields, whose type string is
                // null, write their single type code character.
                out.writeUTF(f.getTypeString() != null ? f.getTypeString() : String.valueOf(f.getTypeCode()));
            }
            byte[] sha = java.security.MessageDigest.getInstance("SHA").digest(b.toByteArray());
            long h = 0;
            // Folds the first eight digest bytes into a long with byte 0 as the lowest: digest
            // bytes 01 02 followed by six zeros give 0x0201.
            for (int i = 0; i < 8; i++)
                h |= (long) (sha[i] & 0xff) << (8 * i);
            return h;
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    /**
     * Only a writeObject(ObjectOutputStream) declared by c itself counts; one inherited from a
     * superclass does not, and its modifiers are not looked at.
     */
    private static boolean custom(Class<?> c) {
        try {
            c.getDeclaredMethod("writeObject", java.io.ObjectOutputStream.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static ObjectStreamField[] fields(Class<?> c) {
        ObjectStreamField[] f = ObjectStreamClass.lookup(c).getFields().clone();
        // Sorting by name gives hash and meta one fixed field order, whatever order lookup
        // returns.
        java.util.Arrays.sort(f, java.util.Comparator.comparing(ObjectStreamField::getName));
        return f;
    }

    public org.omg.CORBA.Repository get_ir() {
        return null;
    }

    public String implementation(String x) {
        String cb = javax.rmi.CORBA.Util.getCodebase(load(x));
        // A class with no codebase answers the empty string rather than null.
        return cb == null ? "" : cb;
    }

    public String implementationx(String x) {
        return implementation(x);
    }

    public String[] implementations(String[] x) {
        // One unloadable id makes load throw BAD_PARAM and fails the whole batch.
        return java.util.Arrays.stream(x).map(this::implementation).toArray(String[]::new);
    }

    public FullValueDescription meta(String x) {
        Class<?> c = load(x);
        ObjectStreamField[] f = fields(c);
        ValueMember[] members = new ValueMember[f.length];
        // Primitive members get an empty repository id and other members the id of their declared
        // type; all are defined in the described class, private, and typed by type.
        for (int i = 0; i < f.length; i++)
            members[i] = new ValueMember(f[i].getName(), f[i].isPrimitive() ? "" : repositoryId(f[i].getType()), x, "1.0",
                type(f[i].getType()), null, org.omg.CORBA.PRIVATE_MEMBER.value);
        // The base value is the nearest serializable superclass, or empty when the class extends a
        // non-serializable one directly.
        String[] bases = bases(x);
        return new FullValueDescription(c.getSimpleName(), x, false, custom(c), "", "1.0",
            new org.omg.CORBA.OperationDescription[0], new org.omg.CORBA.AttributeDescription[0], members,
            new org.omg.CORBA.Initializer[0], new String[0], new String[0], false, bases.length > 0 ? bases[0] : "",
            new TypeCodeImpl(null, TCKind._tk_value, x, c.getSimpleName(), org.omg.CORBA.VM_NONE.value,
                new TypeCodeImpl(TCKind._tk_null), members));
    }

    private TypeCode type(Class<?> t) {
        // Maps by Java size, so int is IDL long and long is IDL long long; char follows the wchar
        // setting.
        TCKind k = t == boolean.class ? TCKind.tk_boolean : t == byte.class ? TCKind.tk_octet : t == short.class ? TCKind.tk_short
            : t == int.class ? TCKind.tk_long : t == long.class ? TCKind.tk_longlong : t == float.class ? TCKind.tk_float
            : t == double.class ? TCKind.tk_double : t == char.class ? (wchar ? TCKind.tk_wchar : TCKind.tk_char) : null;
        if (k != null)
            return TypeCodeImpl.get_primitive_tc(k);
        // Strings describe as the boxed wide string WStringValue.
        if (t == String.class)
            return new TypeCodeImpl(null, TCKind._tk_value_box, "IDL:omg.org/CORBA/WStringValue:1.0", "WStringValue",
                new TypeCodeImpl(null, TCKind._tk_wstring, 0));
        // Any other class, arrays included, gets a value TypeCode with its repository id and no
        // members, so a description goes one level deep.
        return new TypeCodeImpl(null, TCKind._tk_value, repositoryId(t), t.getSimpleName(), org.omg.CORBA.VM_NONE.value,
            new TypeCodeImpl(TCKind._tk_null), new ValueMember[0]);
    }

    public FullValueDescription[] metas(String[] x) {
        return java.util.Arrays.stream(x).map(this::meta).toArray(FullValueDescription[]::new);
    }

    /** Of the serializable superclasses, nearest first. */
    public String[] bases(String x) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Example: for C extends B extends A, where A is Serializable and A's superclass is not,
        // bases of C's id gives B's id, then A's.
        for (Class<?> c = load(x).getSuperclass(); c != null && java.io.Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
            l.add(repositoryId(c));
        return l.toArray(new String[0]);
    }
}
