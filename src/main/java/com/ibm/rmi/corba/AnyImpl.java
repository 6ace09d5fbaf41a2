/*
 * Implements the CORBA Any by holding a TypeCode plus one of two representations. Data kinds
 * (numbers, strings, unions, sequences) are kept as a CDR encapsulation written at insert time and
 * reread through create_input_stream on each extract; object references, abstract interfaces,
 * values and Streamables are kept as live objects and are marshalled only when a stream is needed.
 * Every extract checks the unaliased kind first, and write_value, equal and create_input_stream
 * all meet in the same marshalling path.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.TCKind.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.function.Consumer;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.ValueBase;

/** An Any: data kinds kept as CDR encapsulations; references, values and Streamables as objects. */
public class AnyImpl extends Any {
    private static final TypeCode OBJECT = new TypeCodeImpl(null, _tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
    private static final TypeCode VALUE_BASE = new TypeCodeImpl(null, _tk_value, "IDL:omg.org/CORBA/ValueBase:1.0",
        "ValueBase", (short) 0, TypeCodeImpl.get_primitive_tc(tk_null), new org.omg.CORBA.ValueMember[0]);

    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Starts as tk_null so an Any that was never set reports a type instead of null.
     */
    private TypeCodeImpl type = (TypeCodeImpl) TypeCodeImpl.get_primitive_tc(tk_null);
    /**
     * Non-null exactly when the value is kept marshalled; the initial one-byte encapsulation lets
     * create_input_stream work before any insert.
     */
    private byte[] data = {0};
    /**
     * Set only for object kinds and Streamables; null whenever data holds the value.
     */
    private Object object;

    public AnyImpl(ORB orb) {
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    public static Any read(InputStream in, TypeCode tc) {
        Any a = in.orb().create_any();
        a.read_value(in, tc);
        return a;
    }

    /** The same type, and the values written the same. */
    public boolean equal(Any a) {
        // Both values are marshalled and compared byte for byte, so references are equal only if
        // they encode the same way.
        return type.equal(a.type()) && Arrays.equals(orb.encapsulate(this::write_value), orb.encapsulate(a::write_value));
    }

    public TypeCode type() {
        return type;
    }

    /** Clears the value. */
    public void type(TypeCode tc) {
        // Stores the type with an empty encapsulation and drops any held object, so a later
        // extract reads past the end of the data.
        put(tc, out -> { });
    }

    private void set(TypeCode tc, byte[] data, Object object) {
        // Any foreign TypeCode is converted so the unalias and kind fields used below are
        // available.
        type = TypeCodeImpl.convert(tc);
        this.data = data;
        this.object = object;
    }

    /**
     * Marshals the value at insert time, so later changes to a mutable argument are not seen by
     * the Any.
     */
    private void put(TypeCode tc, Consumer<CDROutputStream> value) {
        set(tc, orb.encapsulate(value), null);
    }

    private void put(TCKind k, Consumer<CDROutputStream> value) {
        put(TypeCodeImpl.get_primitive_tc(k), value);
    }

    private void check(int kind) {
        // Unaliasing lets an alias of long pass extract_long.
        if (type.unalias().kind != kind)
            throw new BAD_OPERATION("the Any holds kind " + type.unalias().kind + ", not " + kind);
    }

    private InputStream in(int kind) {
        check(kind);
        return create_input_stream();
    }

    public void read_value(InputStream in, TypeCode tc) {
        // Object kinds are read as live objects, while all other kinds are copied into a new
        // encapsulation so the Any does not depend on the source stream afterwards.
        switch (TypeCodeImpl.convert(tc).unalias().kind) {
            case _tk_objref -> set(tc, null, in.read_Object());
            case _tk_abstract_interface -> set(tc, null, ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
            case _tk_value, _tk_value_box -> set(tc, null, ((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
            default -> put(tc, out -> TypeCodeImpl.copyValue(tc, in, out));
        }
    }

    public void write_value(OutputStream out) {
        // A held Streamable writes itself, whatever the stored type says.
        if (streamable() != null) {
            streamable()._write(out);
            return;
        }
        switch (type.unalias().kind) {
            case _tk_objref -> out.write_Object((org.omg.CORBA.Object) object);
            case _tk_abstract_interface -> ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(object);
            case _tk_value, _tk_value_box -> ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) object);
            // Data kinds are re-copied value by value rather than as raw bytes, so the output
            // stream applies its own encoding.
            default -> TypeCodeImpl.copyValue(type, create_input_stream(), out);
        }
    }

    public OutputStream create_output_stream() {
        return orb.create_output_stream();
    }

    public InputStream create_input_stream() {
        // Marshalled values are read straight from their encapsulation.
        if (data != null)
            return orb.encapsulationStream(data);
        // Object-held values are marshalled on demand, so an extract works even on an Any filled
        // by insert_Streamable.
        CDROutputStream out = (CDROutputStream) create_output_stream();
        write_value(out);
        return out.create_input_stream();
    }

    public short extract_short() {
        // Each extract checks the kind, then decodes from a fresh stream, so repeated extracts
        // give the same value.
        return in(_tk_short).read_short();
    }

    public void insert_short(short v) {
        put(tk_short, out -> out.write_short(v));
    }

    public int extract_long() {
        return in(_tk_long).read_long();
    }

    public void insert_long(int v) {
        put(tk_long, out -> out.write_long(v));
    }

    public long extract_longlong() {
        return in(_tk_longlong).read_longlong();
    }

    public void insert_longlong(long v) {
        put(tk_longlong, out -> out.write_longlong(v));
    }

    public short extract_ushort() {
        return in(_tk_ushort).read_ushort();
    }

    public void insert_ushort(short v) {
        put(tk_ushort, out -> out.write_ushort(v));
    }

    public int extract_ulong() {
        return in(_tk_ulong).read_ulong();
    }

    public void insert_ulong(int v) {
        put(tk_ulong, out -> out.write_ulong(v));
    }

    public long extract_ulonglong() {
        return in(_tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long v) {
        put(tk_ulonglong, out -> out.write_ulonglong(v));
    }

    public float extract_float() {
        return in(_tk_float).read_float();
    }

    public void insert_float(float v) {
        put(tk_float, out -> out.write_float(v));
    }

    public double extract_double() {
        return in(_tk_double).read_double();
    }

    public void insert_double(double v) {
        put(tk_double, out -> out.write_double(v));
    }

    public boolean extract_boolean() {
        return in(_tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean v) {
        put(tk_boolean, out -> out.write_boolean(v));
    }

    public char extract_char() {
        return in(_tk_char).read_char();
    }

    public void insert_char(char v) {
        put(tk_char, out -> out.write_char(v));
    }

    public char extract_wchar() {
        return in(_tk_wchar).read_wchar();
    }

    public void insert_wchar(char v) {
        put(tk_wchar, out -> out.write_wchar(v));
    }

    public byte extract_octet() {
        return in(_tk_octet).read_octet();
    }

    public void insert_octet(byte v) {
        put(tk_octet, out -> out.write_octet(v));
    }

    public Any extract_any() {
        return in(_tk_any).read_any();
    }

    public void insert_any(Any v) {
        put(tk_any, out -> out.write_any(v));
    }

    public org.omg.CORBA.Object extract_Object() {
        // Returns the held reference itself, not a copy.
        check(_tk_objref);
        return (org.omg.CORBA.Object) object;
    }

    public void insert_Object(org.omg.CORBA.Object v) {
        insert_Object(v, OBJECT);
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode tc) {
        set(tc, null, v);
    }

    public Serializable extract_Value() {
        // A value box passes without the value check; anything else must be a value type.
        if (type.unalias().kind != _tk_value_box)
            check(_tk_value);
        return (Serializable) object;
    }

    public void insert_Value(Serializable v) {
        // A value that is also a Streamable keeps its own TypeCode; any other value is typed as
        // ValueBase.
        insert_Value(v, v instanceof Streamable ? ((Streamable) v)._type() : VALUE_BASE);
    }

    public void insert_Value(Serializable v, TypeCode tc) {
        set(tc, null, v);
    }

    public String extract_string() {
        return in(_tk_string).read_string();
    }

    public void insert_string(String v) {
        put(tk_string, out -> out.write_string(v));
    }

    public String extract_wstring() {
        return in(_tk_wstring).read_wstring();
    }

    public void insert_wstring(String v) {
        put(tk_wstring, out -> out.write_wstring(v));
    }

    public TypeCode extract_TypeCode() {
        return in(_tk_TypeCode).read_TypeCode();
    }

    public void insert_TypeCode(TypeCode v) {
        put(tk_TypeCode, out -> out.write_TypeCode(v));
    }

    public BigDecimal extract_fixed() {
        // Digits and scale come from the unaliased stored type, which must match how the value was
        // inserted.
        TypeCodeImpl t = type.unalias();
        return ((CDRInputStream) in(_tk_fixed)).read_fixed(t.digits, t.scale);
    }

    /** The fixed type of v's own digits and scale. */
    public void insert_fixed(BigDecimal v) {
        // Digits are the larger of precision and scale: 123.45 gives fixed<5,2>, while 0.05
        // (precision 1, scale 2) gives fixed<2,2>.
        insert_fixed(v, new TypeCodeImpl(orb, _tk_fixed, (short) Math.max(v.precision(), v.scale()), (short) v.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode tc) {
        // The value is written with the digits and scale of the given type, not those of v.
        TypeCodeImpl t = TypeCodeImpl.convert(tc).unalias();
        put(tc, out -> out.write_fixed(v, t.digits, t.scale));
    }

    private Streamable streamable() {
        // Valuetypes that also implement Streamable are excluded, so they are marshalled as values
        // rather than through _write; insert_Streamable stores the holder as the object with no
        // data, typed by its own _type.
        return object instanceof Streamable && !(object instanceof ValueBase) ? (Streamable) object : null;
    }

    public Streamable extract_Streamable() {
        // Fails with BAD_INV_ORDER when the Any holds data or a non-Streamable object.
        if (streamable() == null)
            throw new BAD_INV_ORDER("the Any holds no Streamable");
        return streamable();
    }

    public void insert_Streamable(Streamable s) {
        set(s._type(), null, s);
    }
}
