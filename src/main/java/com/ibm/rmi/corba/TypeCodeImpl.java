package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

// PLACEHOLDER: issue 3 fills this in.
public class TypeCodeImpl extends TypeCode {
    private final int kind;
    public TypeCodeImpl(int kind) { this.kind = kind; }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, org.omg.CORBA.StructMember[] members) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc, org.omg.CORBA.UnionMember[] members) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode orig) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, int bound) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode elem) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) { this(kind); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short mod, TypeCode base, org.omg.CORBA.ValueMember[] members) { this(kind); }
    public TypeCodeImpl(ORB orb, String id) { this(-1); }
    public static TypeCode get_primitive_tc(TCKind k) { return new TypeCodeImpl(k.value()); }
    public static TypeCodeImpl convert(org.omg.CORBA.ORB orb, TypeCode tc) { return (TypeCodeImpl) tc; }
    public void write(CDROutputStream out) { out.write_long(kind); }
    public static TypeCodeImpl read(CDRInputStream in) { return new TypeCodeImpl(in.read_long()); }
    public boolean equal(TypeCode tc) { return tc.kind().value() == kind; }
    public boolean equivalent(TypeCode tc) { return equal(tc); }
    public TypeCode get_compact_typecode() { return this; }
    public TCKind kind() { return TCKind.from_int(kind); }
    public String id() { return ""; }
    public String name() { return ""; }
    public int member_count() { return 0; }
    public String member_name(int i) { return ""; }
    public TypeCode member_type(int i) { return null; }
    public org.omg.CORBA.Any member_label(int i) { return null; }
    public TypeCode discriminator_type() { return null; }
    public int default_index() { return 0; }
    public int length() { return 0; }
    public TypeCode content_type() { return null; }
    public short fixed_digits() { return 0; }
    public short fixed_scale() { return 0; }
    public short member_visibility(int i) { return 0; }
    public short type_modifier() { return 0; }
    public TypeCode concrete_base_type() { return null; }
}
