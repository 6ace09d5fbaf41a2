package com.ibm.rmi.corba.DynamicAny;

import static org.omg.CORBA.TCKind.*;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of any kind, with the interfaces of all constructed kinds. A basic, enum or fixed value is held in an
 * Any; other kinds are a list of component DynAnys, moved to and from CDR in order.
 */
public class DynAnyImpl extends LocalObject
        implements DynStruct, DynSequence, DynArray, DynEnum, DynUnion, DynFixed, DynValue, DynValueBox {
    final ORB orb;
    final TypeCode tc;
    /** tc without aliases, and its kind. */
    TypeCode t;
    int k;
    Any val;
    final List<DynAnyImpl> comps = new ArrayList<>();
    /** Member names and types; the content type of sequences and boxes; one per element of arrays. */
    final List<String> names = new ArrayList<>();
    final List<TypeCode> types = new ArrayList<>();
    Any[] labels;
    /** Repository id of exceptions and values. */
    String id;
    /** bound: of strings and sequences, digits of fixed; def: default member of unions, sel: the active one. */
    int bound, scale, def, sel = -1, pos = -1;
    boolean top, dead, nul;

    /** A DynAny of tc holding the default value. */
    DynAnyImpl(ORB orb, TypeCode tc) {
        this.orb = orb;
        this.tc = t = tc;
        try {
            while (t.kind() == tk_alias) t = t.content_type();
            k = t.kind().value();
            switch (k) {
                case _tk_string, _tk_wstring, _tk_sequence -> bound = t.length();
                case _tk_fixed -> { bound = t.fixed_digits(); scale = t.fixed_scale(); }
                case _tk_array -> { for (int i = t.length(); i > 0; i--) types.add(t.content_type()); }
                case _tk_except, _tk_value, _tk_value_box -> id = t.id();
            }
            if (k == _tk_sequence || k == _tk_value_box) types.add(t.content_type());
            for (TypeCode b = t; k == _tk_value && b != null && b.kind() == tk_value; b = b.concrete_base_type())
                for (int i = b.member_count(); i-- > 0;) {
                    names.add(0, b.member_name(i));
                    types.add(0, b.member_type(i));
                }
            if (k == _tk_struct || k == _tk_except || k == _tk_union || k == _tk_enum)
                for (int i = 0; i < t.member_count(); i++) {
                    names.add(t.member_name(i));
                    if (k != _tk_enum) types.add(t.member_type(i));
                }
            nul = id != null && k != _tk_except;
            if (k == _tk_union) {
                def = t.default_index();
                labels = new Any[names.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = t.member_label(i);
                comps.add(new DynAnyImpl(orb, t.discriminator_type()));
                if (def == 0) disc(0);
                else comps.get(0).read(labels[0].create_input_stream());
            } else if (k == _tk_struct || k == _tk_except || k == _tk_array) fill();
            else if (k != _tk_sequence && !nul) {
                val = orb.create_any();
                OutputStream o = orb.create_output_stream();
                switch (k) {
                    case _tk_string -> o.write_string("");
                    case _tk_wstring -> o.write_wstring("");
                    case _tk_wchar -> o.write_wchar('\0');
                    case _tk_any -> o.write_any(orb.create_any());
                    case _tk_TypeCode -> o.write_TypeCode(orb.get_primitive_tc(tk_null));
                    case _tk_objref -> o.write_Object(null);
                    case _tk_fixed -> val.insert_fixed(BigDecimal.ZERO, t);
                    default -> o.write_longlong(0);
                }
                if (k != _tk_fixed) val.read_value(o.create_input_stream(), t);
            }
        } catch (UserException e) {
            throw new BAD_TYPECODE(e.toString());
        }
        rewind();
    }

    static DynAnyImpl of(ORB orb, Any a) {
        DynAnyImpl d = new DynAnyImpl(orb, a.type());
        d.top = true;
        d.read(a);
        return d;
    }

    void fill() {
        for (TypeCode m : types) comps.add(new DynAnyImpl(orb, m));
    }

    void kill() {
        dead = true;
        comps.forEach(DynAnyImpl::kill);
    }

    /** The components; for a union, after matching the member to the discriminator. */
    List<DynAnyImpl> comps() {
        if (dead) throw new OBJECT_NOT_EXIST();
        int i = k == _tk_union ? sel() : sel;
        if (i != sel) {
            if (comps.size() > 1) comps.remove(1);
            if (i >= 0) comps.add(new DynAnyImpl(orb, types.get(i)));
            else if (pos > 0) pos = -1;
            sel = i;
        }
        return comps;
    }

    /** The union member the discriminator selects, or -1. */
    int sel() {
        DynAnyImpl d = comps.get(0);
        Any v = any(d.in(), d.t);
        for (int i = 0; i < labels.length; i++)
            if (i != def && any(labels[i].create_input_stream(), d.t).equal(v)) return i;
        return def;
    }

    /** Sets the union discriminator to the first value from 0 up that selects member want. */
    void disc(int want) throws TypeMismatch {
        DynAnyImpl d = comps.get(0);
        for (int i = 0; sel() != want; i++) {
            if (i > 65535) throw new TypeMismatch();
            OutputStream o = orb.create_output_stream();
            switch (d.k) {
                case _tk_short, _tk_ushort -> o.write_short((short) i);
                case _tk_long, _tk_ulong, _tk_enum -> o.write_long(i);
                case _tk_longlong, _tk_ulonglong -> o.write_longlong(i);
                case _tk_boolean -> o.write_boolean(i > 0);
                case _tk_wchar -> o.write_wchar((char) i);
                default -> o.write_char((char) i);
            }
            d.read(o.create_input_stream());
        }
    }

    InputStream in() {
        OutputStream o = orb.create_output_stream();
        write(o);
        return o.create_input_stream();
    }

    Any any(InputStream in, TypeCode type) {
        Any a = orb.create_any();
        a.read_value(in, type);
        return a;
    }

    void write(OutputStream o) {
        List<DynAnyImpl> c = comps();
        if (val != null) val.write_value(o);
        else if (k == _tk_sequence) o.write_ulong(c.size());
        else if (nul) o.write_long(0);
        else if (id != null) {
            if (k != _tk_except) o.write_long(0x7fffff02);
            o.write_string(id);
        }
        for (DynAnyImpl d : c) d.write(o);
    }

    void read(InputStream in) {
        if (val != null) val.read_value(in, t);
        else if (k == _tk_sequence) resize(in.read_ulong());
        else if (k == _tk_union) comps.get(0).read(in);
        else if (k == _tk_except) in.read_string();
        else if (id != null) {
            set_to_null();
            int tag = in.read_long();
            if (tag == 0) return;
            set_to_value();
            if ((tag & 6) != 0) in.read_string();
        }
        List<DynAnyImpl> c = comps();
        for (int i = k == _tk_union ? 1 : 0; i < c.size(); i++) c.get(i).read(in);
    }

    void read(Any a) {
        read(a.create_input_stream());
        rewind();
    }

    void load(Any a) throws TypeMismatch {
        if (!tc.equivalent(a.type())) throw new TypeMismatch();
        read(a);
    }

    void resize(int n) {
        while (comps.size() > n) comps.remove(n);
        while (comps.size() < n) comps.add(new DynAnyImpl(orb, types.get(0)));
    }

    /** This if it holds a value, else its current component. */
    DynAnyImpl target() throws InvalidValue {
        List<DynAnyImpl> c = comps();
        if (val != null) return this;
        if (pos < 0) throw new InvalidValue();
        return c.get(pos);
    }

    void put(Consumer<Any> f) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = target();
        Any a = orb.create_any();
        f.accept(a);
        if (d.k != a.type().kind().value()) throw new TypeMismatch();
        if (d.bound > 0 && (d.k == _tk_string ? a.extract_string() : a.extract_wstring()).length() > d.bound)
            throw new InvalidValue();
        d.read(a.create_input_stream());
    }

    Any get(TCKind kind) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = target();
        if (d.k != kind.value()) throw new TypeMismatch();
        return any(d.in(), d.t);
    }

    int cur() throws TypeMismatch, InvalidValue {
        if (names.isEmpty()) throw new TypeMismatch();
        if (pos < 0) throw new InvalidValue();
        return pos;
    }

    static NameValuePair[] pairs(NameDynAnyPair[] m) {
        return Arrays.stream(m).map(p -> new NameValuePair(p.id, p.value.to_any())).toArray(NameValuePair[]::new);
    }

    static Any[] anys(DynAny[] d) {
        return Arrays.stream(d).map(DynAny::to_any).toArray(Any[]::new);
    }

    public TypeCode type() { return tc; }
    public void assign(DynAny d) throws TypeMismatch { load(d.to_any()); }
    public void from_any(Any a) throws TypeMismatch { load(a); }
    public Any to_any() { return any(in(), tc); }

    public boolean equal(DynAny d) {
        return tc.equivalent(d.type()) && any(in(), t).equal(any(d.to_any().create_input_stream(), t));
    }

    /** Destroys a DynAny from the factory or copy with its components; does nothing on a component. */
    public void destroy() {
        if (top) kill();
    }

    public DynAny copy() { return of(orb, to_any()); }

    public boolean seek(int i) {
        pos = i >= 0 && i < component_count() ? i : -1;
        return pos >= 0;
    }

    public void rewind() { seek(0); }
    public boolean next() { return seek(pos + 1); }
    public int component_count() { return comps().size(); }

    public DynAny current_component() throws TypeMismatch {
        if (val != null) throw new TypeMismatch();
        List<DynAnyImpl> c = comps();
        return pos < 0 ? null : c.get(pos);
    }

    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue { put(a -> a.insert_boolean(v)); }
    public void insert_octet(byte v) throws TypeMismatch, InvalidValue { put(a -> a.insert_octet(v)); }
    public void insert_char(char v) throws TypeMismatch, InvalidValue { put(a -> a.insert_char(v)); }
    public void insert_short(short v) throws TypeMismatch, InvalidValue { put(a -> a.insert_short(v)); }
    public void insert_ushort(short v) throws TypeMismatch, InvalidValue { put(a -> a.insert_ushort(v)); }
    public void insert_long(int v) throws TypeMismatch, InvalidValue { put(a -> a.insert_long(v)); }
    public void insert_ulong(int v) throws TypeMismatch, InvalidValue { put(a -> a.insert_ulong(v)); }
    public void insert_float(float v) throws TypeMismatch, InvalidValue { put(a -> a.insert_float(v)); }
    public void insert_double(double v) throws TypeMismatch, InvalidValue { put(a -> a.insert_double(v)); }
    public void insert_string(String v) throws TypeMismatch, InvalidValue { put(a -> a.insert_string(v)); }
    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue { put(a -> a.insert_Object(v)); }
    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue { put(a -> a.insert_TypeCode(v)); }
    public void insert_longlong(long v) throws TypeMismatch, InvalidValue { put(a -> a.insert_longlong(v)); }
    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue { put(a -> a.insert_ulonglong(v)); }
    public void insert_wchar(char v) throws TypeMismatch, InvalidValue { put(a -> a.insert_wchar(v)); }
    public void insert_wstring(String v) throws TypeMismatch, InvalidValue { put(a -> a.insert_wstring(v)); }
    public void insert_any(Any v) throws TypeMismatch, InvalidValue { put(a -> a.insert_any(v)); }
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue { insert_any(v.to_any()); }

    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = target();
        if (d.k != _tk_value) throw new TypeMismatch();
        put(a -> a.insert_Value(v, d.t));
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue { return get(tk_boolean).extract_boolean(); }
    public byte get_octet() throws TypeMismatch, InvalidValue { return get(tk_octet).extract_octet(); }
    public char get_char() throws TypeMismatch, InvalidValue { return get(tk_char).extract_char(); }
    public short get_short() throws TypeMismatch, InvalidValue { return get(tk_short).extract_short(); }
    public short get_ushort() throws TypeMismatch, InvalidValue { return get(tk_ushort).extract_ushort(); }
    public int get_long() throws TypeMismatch, InvalidValue { return get(tk_long).extract_long(); }
    public int get_ulong() throws TypeMismatch, InvalidValue { return get(tk_ulong).extract_ulong(); }
    public float get_float() throws TypeMismatch, InvalidValue { return get(tk_float).extract_float(); }
    public double get_double() throws TypeMismatch, InvalidValue { return get(tk_double).extract_double(); }
    public String get_string() throws TypeMismatch, InvalidValue { return get(tk_string).extract_string(); }
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue { return get(tk_objref).extract_Object(); }
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue { return get(tk_TypeCode).extract_TypeCode(); }
    public long get_longlong() throws TypeMismatch, InvalidValue { return get(tk_longlong).extract_longlong(); }
    public long get_ulonglong() throws TypeMismatch, InvalidValue { return get(tk_ulonglong).extract_ulonglong(); }
    public char get_wchar() throws TypeMismatch, InvalidValue { return get(tk_wchar).extract_wchar(); }
    public String get_wstring() throws TypeMismatch, InvalidValue { return get(tk_wstring).extract_wstring(); }
    public Any get_any() throws TypeMismatch, InvalidValue { return get(tk_any).extract_any(); }
    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue { return of(orb, get_any()); }
    public Serializable get_val() throws TypeMismatch, InvalidValue { return get(tk_value).extract_Value(); }

    // DynStruct, DynValue
    public String current_member_name() throws TypeMismatch, InvalidValue { return names.get(cur()); }
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue { return types.get(cur()).kind(); }
    public NameValuePair[] get_members() { return pairs(get_members_as_dyn_any()); }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        NameDynAnyPair[] r = new NameDynAnyPair[comps.size()];
        for (int i = 0; i < r.length; i++) r[i] = new NameDynAnyPair(names.get(i), comps.get(i));
        return r;
    }

    public void set_members(NameValuePair[] m) throws TypeMismatch, InvalidValue {
        set_to_value();
        if (m.length != comps.size()) throw new InvalidValue();
        for (int i = 0; i < m.length; i++) {
            if (!m[i].id.isEmpty() && !m[i].id.equals(names.get(i))) throw new TypeMismatch();
            comps.get(i).load(m[i].value);
        }
        rewind();
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] m) throws TypeMismatch, InvalidValue { set_members(pairs(m)); }

    // DynSequence, DynArray
    public int get_length() { return comps.size(); }

    public void set_length(int n) throws InvalidValue {
        if (k != _tk_sequence || n < 0 || bound > 0 && n > bound) throw new InvalidValue();
        int old = comps.size();
        resize(n);
        pos = pos >= n ? -1 : pos < 0 && n > old ? old : pos;
    }

    public Any[] get_elements() { return anys(get_elements_as_dyn_any()); }
    public DynAny[] get_elements_as_dyn_any() { return comps.toArray(new DynAny[0]); }

    public void set_elements(Any[] a) throws TypeMismatch, InvalidValue {
        if (k == _tk_sequence) set_length(a.length);
        else if (a.length != comps.size()) throw new InvalidValue();
        for (int i = 0; i < a.length; i++) comps.get(i).load(a[i]);
        rewind();
    }

    public void set_elements_as_dyn_any(DynAny[] d) throws TypeMismatch, InvalidValue { set_elements(anys(d)); }

    // DynEnum
    public String get_as_string() { return names.get(get_as_ulong()); }
    public void set_as_string(String s) throws InvalidValue { set_as_ulong(names.indexOf(s)); }
    public int get_as_ulong() { return val.create_input_stream().read_ulong(); }

    public void set_as_ulong(int v) throws InvalidValue {
        if (v < 0 || v >= names.size()) throw new InvalidValue();
        OutputStream o = orb.create_output_stream();
        o.write_ulong(v);
        read(o.create_input_stream());
    }

    // DynUnion
    public DynAny get_discriminator() { return comps.get(0); }
    public void set_discriminator(DynAny d) throws TypeMismatch { comps.get(0).load(d.to_any()); }

    public void set_to_default_member() throws TypeMismatch {
        if (def < 0) throw new TypeMismatch();
        disc(def);
    }

    public void set_to_no_active_member() throws TypeMismatch {
        if (def >= 0) throw new TypeMismatch();
        disc(-1);
    }

    public boolean has_no_active_member() { return comps().size() < 2; }
    public TCKind discriminator_kind() { return comps.get(0).type().kind(); }
    public TCKind member_kind() throws InvalidValue { return member().type().kind(); }

    public DynAny member() throws InvalidValue {
        if (has_no_active_member()) throw new InvalidValue();
        return comps.get(1);
    }

    public String member_name() throws InvalidValue {
        member();
        return names.get(sel);
    }

    // DynFixed
    public String get_value() { return val.extract_fixed().toPlainString(); }

    /** Returns false when digits past the scale were cut off. */
    public boolean set_value(String s) throws TypeMismatch, InvalidValue {
        BigDecimal v;
        try {
            v = new BigDecimal(s.trim().replaceFirst("[dD]$", ""));
        } catch (NumberFormatException e) {
            throw new TypeMismatch();
        }
        BigDecimal r = v.setScale(scale, RoundingMode.DOWN);
        if (r.precision() > bound) throw new InvalidValue();
        val.insert_fixed(r, t);
        return r.compareTo(v) == 0;
    }

    // DynValue, DynValueBox
    public boolean is_null() { return nul; }

    public void set_to_null() {
        nul = true;
        comps.clear();
        pos = -1;
    }

    public void set_to_value() {
        if (nul) {
            nul = false;
            fill();
            rewind();
        }
    }

    public Any get_boxed_value() throws InvalidValue { return get_boxed_value_as_dyn_any().to_any(); }

    public void set_boxed_value(Any a) throws TypeMismatch {
        set_to_value();
        comps.get(0).load(a);
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
        if (nul) throw new InvalidValue();
        return comps.get(0);
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch { set_boxed_value(d.to_any()); }
}
