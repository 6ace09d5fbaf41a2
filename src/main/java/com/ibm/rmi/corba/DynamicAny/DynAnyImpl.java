/*
 * Implements every DynAny variant in one class: a JDK dynamic proxy exposes all the DynamicAny
 * interfaces. invoke sends each call to the same-named public method here or, for a typed insert_
 * or get_, to the matching Any method on the current value. Each node holds either an Any or child
 * nodes that write and read marshal in order, so to_any writes the tree to a CDR stream and reads
 * it back. comps rebuilds a union's member lazily from its discriminator, and pos picks the
 * current component for seek, next and the typed accessors.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.omg.CORBA.TCKind.*;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.lang.reflect.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;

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
 * Behind a DynAny: {@link #self}, a proxy of every constructed interface, calls the same-named method here (the
 * Any's for a basic insert_/get_). Basic, enum, fixed: an Any; other kinds: components moved to/from CDR in order.
 */
public class DynAnyImpl extends LocalObject implements InvocationHandler {
    /**
     * Implements every DynAny subinterface at once, so a narrow to any of them succeeds whatever
     * the kind; components hand out this proxy, never the handler itself.
     */
    final DynAny self = (DynAny) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DynStruct.class,
        DynSequence.class, DynArray.class, DynEnum.class, DynUnion.class, DynFixed.class, DynValue.class, DynValueBox.class},
        this);
    final ORB orb;
    final TypeCode tc;
    /** tc without aliases, and its kind. */
    TypeCodeImpl t;
    int k;
    /**
     * Set only for kinds that hold no components (basic, enum, fixed); write, read and target test
     * it first.
     */
    Any val;
    /**
     * Children in marshalling order; for a union, index 0 is the discriminator and index 1 the
     * active member, if there is one.
     */
    final List<DynAnyImpl> comps = new ArrayList<>();
    /** Member names and types, or the content type. */
    final List<String> names = new ArrayList<>();
    final List<TypeCode> types = new ArrayList<>();
    /**
     * Repository id of an exception, value or value box; its presence selects their branches in
     * write and read.
     */
    String id;
    /** bound: length of sequences and arrays, digits of fixed; def: default member of unions, sel: the active one. */
    int bound, def, sel = -1, pos = -1;
    /**
     * top is set only by of; dead is set by destroy on a top node only and checked in comps, so
     * later calls that go through comps raise OBJECT_NOT_EXIST while child nodes stay unmarked;
     * nul marks a null value or value box, which holds no components.
     */
    boolean top, dead, nul;

    DynAnyImpl(ORB orb, TypeCode tc) {
        this.orb = orb;
        this.tc = tc;
        t = TypeCodeImpl.convert(tc).unalias();
        try {
            k = t.kind().value();
            switch (k) {
                case _tk_sequence, _tk_array -> bound = t.length();
                case _tk_fixed -> bound = t.fixed_digits();
                case _tk_except, _tk_value, _tk_value_box -> id = t.id();
            }
            if (k == _tk_sequence || k == _tk_array || k == _tk_value_box) types.add(t.content_type());
            if (k == _tk_struct || k == _tk_except || k == _tk_union || k == _tk_enum || k == _tk_value)
                for (TypeCode b = t; b != null && b.kind() == t.kind(); b = k == _tk_value ? b.concrete_base_type() : null)
                    for (int i = b.member_count(); i-- > 0;) { // a value's base members come first
                        // Inserting each member at index 0 while counting down keeps a type's own
                        // order, and a base type handled later lands in front: derived (c, d),
                        // then base (a, b), gives a, b, c, d.
                        names.add(0, b.member_name(i));
                        if (k != _tk_enum) types.add(0, b.member_type(i));
                    }
            // Values and value boxes start null; exceptions also have an id but are never null.
            nul = id != null && k != _tk_except;
            if (k == _tk_union) {
                def = t.default_index();
                comps.add(new DynAnyImpl(orb, t.discriminator_type()));
                // When member 0 is the default it has no usable label, so disc searches for a
                // discriminator value that selects it; otherwise member 0's label is read into the
                // discriminator.
                if (def == 0) disc(false);
                else comps.get(0).read(t.member_label(0).create_input_stream());
            } else if (k == _tk_array) resize(bound);
            else if (k == _tk_struct || k == _tk_except) fill();
            else if (k != _tk_sequence && !nul) {
                val = orb.create_any();
                OutputStream o = orb.create_output_stream();
                switch (k) { // zeros read as 0, false, tk_null and an empty wstring
                    case _tk_string -> o.write_string("");
                    case _tk_wchar -> o.write_wchar('\0');
                    case _tk_objref -> o.write_Object(null);
                    case _tk_fixed -> val.insert_fixed(BigDecimal.ZERO, t);
                    default -> o.write_longlong(0);
                }
                if (k != _tk_fixed) val.read_value(o.create_input_stream(), t);
            }
        } catch (UserException e) {
            // Any UserException from the TypeCode queries surfaces as BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString());
        }
        rewind();
    }

    /** A top-level DynAny, holding a's value if given. */
    static DynAny of(ORB orb, TypeCode tc, Any a) {
        DynAnyImpl d = new DynAnyImpl(orb, tc);
        d.top = true;
        if (a != null) d.read(a);
        return d.self;
    }

    void fill() { for (TypeCode m : types) comps.add(new DynAnyImpl(orb, m)); }

    /** For a union, after matching the member to the discriminator. */
    List<DynAnyImpl> comps() {
        if (dead) throw new OBJECT_NOT_EXIST();
        // Only a union recomputes the member from the discriminator; for other kinds i equals sel
        // and nothing changes.
        int i = k == _tk_union ? sel() : sel;
        if (i != sel) {
            // A new member starts from default contents and the old member's value is dropped;
            // losing the member also clears a pos that pointed at it.
            if (comps.size() > 1) comps.remove(1);
            if (i >= 0) comps.add(new DynAnyImpl(orb, types.get(i)));
            else if (pos > 0) pos = -1;
            sel = i;
        }
        return comps;
    }

    int sel() { return t.select(comps.get(0).val); }

    /**
     * TypeMismatch if bad, else sets the discriminator to the first value no label has: the first such enumerator,
     * else octets all i, which read as a value distinct for each i at every width.
     */
    void disc(boolean bad) throws TypeMismatch {
        DynAnyImpl d = comps.get(0);
        if (bad) throw new TypeMismatch();
        byte[] b = new byte[8];
        // The first test uses the current discriminator, so a value that already selects def is
        // kept. Identical octets read the same in either byte order. For a long discriminator with
        // labels 0 and 1 and no default: octets 0 read as 0 and select member 0, while octets 1
        // read as 16843009, which matches no label, so the loop ends. An enum tries ordinals 0, 1,
        // and so on instead.
        for (int i = 0; sel() != def; Arrays.fill(b, (byte) ++i)) {
            if (i > 255 || d.k == _tk_enum && i == d.names.size()) throw new TypeMismatch();
            OutputStream o = orb.create_output_stream();
            if (d.k == _tk_enum) o.write_long(i);
            else o.write_octet_array(b, 0, 8);
            d.read(o.create_input_stream());
        }
    }

    void write(OutputStream o) {
        List<DynAnyImpl> c = comps();
        // An Any writes itself, a sequence its length, a null value the 0 tag, a value or box a
        // tag and one repository id, and an exception its id; every component follows.
        if (val != null) val.write_value(o);
        else if (k == _tk_sequence) o.write_ulong(c.size());
        else if (nul) o.write_long(0);
        else if (id != null) {
            if (k != _tk_except) o.write_long(CDROutputStream.VALUE_TAG | CDROutputStream.REPID_SINGLE);
            o.write_string(id);
        }
        for (DynAnyImpl d : c) d.write(o);
    }

    void read(InputStream in) {
        // Each branch consumes the header that write produces; a union reads its discriminator
        // first so comps can pick the member before that member is read.
        if (val != null) val.read_value(in, t);
        else if (k == _tk_sequence) resize(in.read_ulong());
        else if (k == _tk_union) comps.get(0).read(in);
        else if (k == _tk_except) in.read_string();
        else if (id != null) {
            set_to_null();
            int tag = in.read_long();
            // Tag 0 is a null value, which stays null with no components.
            if (tag == 0) return;
            set_to_value();
            // A repository id follows when tag & 6 is nonzero; it is read and dropped.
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
        // equivalent ignores aliases, so an Any whose type is an alias of tc is accepted.
        if (!tc.equivalent(a.type())) throw new TypeMismatch();
        read(a);
    }

    /**
     * New elements take the default contents of the content type; shrinking drops elements from
     * the end.
     */
    void resize(int n) {
        while (comps.size() > n) comps.remove(n);
        while (comps.size() < n) comps.add(new DynAnyImpl(orb, types.get(0)));
    }

    /** This if it holds a value, else the current component. */
    DynAnyImpl target() throws InvalidValue { return val != null ? this : comps().get(cur()); }

    int cur() throws InvalidValue {
        if (pos < 0) throw new InvalidValue();
        return pos;
    }

    static NameValuePair[] pairs(NameDynAnyPair[] m) {
        return Arrays.stream(m).map(p -> new NameValuePair(p.id, p.value.to_any())).toArray(NameValuePair[]::new);
    }

    static Any[] anys(DynAny[] d) {
        return Arrays.stream(d).map(DynAny::to_any).toArray(Any[]::new);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        String n = m.getName();
        // Proxy equality is identity; other Object methods resolve to this class's own.
        if (n.equals("equals")) return p == a[0];
        try {
            return getClass().getMethod(n, m.getParameterTypes()).invoke(this, a);
        } catch (NoSuchMethodException e) {
            // With no method of that name here, insert_X and get_X map to Any's insert_X and
            // extract_X, with reference, typecode and _val renamed, so get_reference becomes
            // extract_Object and insert_val becomes insert_Value.
            Method v = Any.class.getMethod(n.replace("get_", "extract_").replace("reference", "Object")
                .replace("typecode", "TypeCode").replace("_val", "_Value"), m.getParameterTypes());
            DynAnyImpl d = target();
            if (n.startsWith("get_")) {
                try {
                    return v.invoke(d.to_any());
                } catch (InvocationTargetException x) { // BAD_OPERATION: another kind
                    throw new TypeMismatch();
                }
            }
            Any x = orb.create_any();
            v.invoke(x, a);
            // The inserted Any's kind must equal the target's unaliased kind, so insert_long works
            // only on a long; the Any's bytes are then read into the target.
            if (d.k != x.type().kind().value()) throw new TypeMismatch();
            d.read(x.create_input_stream());
            return null;
        } catch (InvocationTargetException e) {
            // Unwraps exceptions thrown by the methods here, so callers see TypeMismatch and the
            // like directly.
            throw e.getCause();
        }
    }

    public TypeCode type() { return tc; }
    public void assign(DynAny d) throws TypeMismatch { load(d.to_any()); }
    public void from_any(Any a) throws TypeMismatch { load(a); }

    public Any to_any() {
        OutputStream o = orb.create_output_stream();
        write(o);
        // The resulting Any is typed with tc, aliases included.
        return AnyImpl.read(o.create_input_stream(), tc);
    }

    public boolean equal(DynAny d) { return to_any().equal(d.to_any()); }

    /** Only a DynAny from the factory, copy or get_dyn_any; not a component. */
    public void destroy() { dead |= top; }

    public DynAny copy() { return of(orb, tc, to_any()); }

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
        // comps runs first so a union's member is current before pos is used.
        return pos < 0 ? null : c.get(pos).self;
    }

    /**
     * Goes through the proxy, so insert_any maps to Any.insert_any on the current target.
     */
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue { self.insert_any(v.to_any()); }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
        Any a = self.get_any();
        return of(orb, a.type(), a);
    }

    public String current_member_name() throws InvalidValue { return names.get(cur()); }
    public TCKind current_member_kind() throws InvalidValue { return types.get(cur()).kind(); }
    public NameValuePair[] get_members() { return pairs(get_members_as_dyn_any()); }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        NameDynAnyPair[] r = new NameDynAnyPair[comps.size()];
        for (int i = 0; i < r.length; i++) r[i] = new NameDynAnyPair(names.get(i), comps.get(i).self);
        return r;
    }

    public void set_members(NameValuePair[] m) throws TypeMismatch, InvalidValue {
        set_to_value();
        // An empty name matches any member; a given name must equal the member name at the same
        // position.
        for (int i = 0; i < m.length && i < names.size(); i++)
            if (!m[i].id.isEmpty() && !m[i].id.equals(names.get(i))) throw new TypeMismatch();
        set_elements(Arrays.stream(m).map(p -> p.value).toArray(Any[]::new));
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] m) throws TypeMismatch, InvalidValue { set_members(pairs(m)); }
    public int get_length() { return comps.size(); }

    public void set_length(int n) throws InvalidValue {
        if (k != _tk_sequence || n < 0 || bound > 0 && n > bound) throw new InvalidValue();
        int old = comps.size();
        resize(n);
        // A pos past the new end becomes -1, and when there is no current element, growing points
        // pos at the first new one: length 2 with pos -1, set to 5, gives pos 2.
        pos = pos >= n ? -1 : pos < 0 && n > old ? old : pos;
    }

    public Any[] get_elements() { return anys(get_elements_as_dyn_any()); }
    public DynAny[] get_elements_as_dyn_any() { return comps.stream().map(c -> c.self).toArray(DynAny[]::new); }

    public void set_elements(Any[] a) throws TypeMismatch, InvalidValue {
        // A sequence takes the new length; any other kind must already have exactly a.length
        // components.
        if (k == _tk_sequence) set_length(a.length);
        else if (a.length != comps.size()) throw new InvalidValue();
        for (int i = 0; i < a.length; i++) comps.get(i).load(a[i]);
        rewind();
    }

    public void set_elements_as_dyn_any(DynAny[] d) throws TypeMismatch, InvalidValue { set_elements(anys(d)); }
    public String get_as_string() { return names.get(get_as_ulong()); }
    public void set_as_string(String s) throws InvalidValue { set_as_ulong(names.indexOf(s)); }
    public int get_as_ulong() { return val.create_input_stream().read_ulong(); }

    public void set_as_ulong(int v) throws InvalidValue {
        if (v < 0 || v >= names.size()) throw new InvalidValue();
        OutputStream o = orb.create_output_stream();
        o.write_ulong(v);
        read(o.create_input_stream());
    }

    public DynAny get_discriminator() { return comps.get(0).self; }
    /**
     * Only the discriminator changes here; the member is chosen again on the next comps call.
     */
    public void set_discriminator(DynAny d) throws TypeMismatch { comps.get(0).load(d.to_any()); }

    /**
     * With no default member (def < 0) set_to_default_member fails; with one,
     * set_to_no_active_member fails.
     */
    public void set_to_default_member() throws TypeMismatch { disc(def < 0); }
    public void set_to_no_active_member() throws TypeMismatch { disc(def >= 0); }

    public boolean has_no_active_member() { return comps().size() < 2; }
    public TCKind discriminator_kind() { return comps.get(0).type().kind(); }
    public TCKind member_kind() throws InvalidValue { return member().type().kind(); }

    public DynAny member() throws InvalidValue {
        if (has_no_active_member()) throw new InvalidValue();
        return comps.get(1).self;
    }

    public String member_name() throws InvalidValue {
        member();
        return names.get(sel);
    }

    public String get_value() { return val.extract_fixed().toPlainString(); }

    /** False when digits past the scale were cut off. */
    public boolean set_value(String s) throws TypeMismatch, InvalidValue {
        BigDecimal v;
        try {
            v = new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw new TypeMismatch();
        }
        // Truncates to the held value's scale: with scale 2 and bound 5, "123.456" becomes 123.45
        // and returns false, while "1234.5" becomes 1234.50, precision 6, and throws InvalidValue.
        BigDecimal r = v.setScale(val.extract_fixed().scale(), RoundingMode.DOWN);
        if (r.precision() > bound) throw new InvalidValue();
        val.insert_fixed(r, t);
        return r.compareTo(v) == 0;
    }

    public boolean is_null() { return nul; }

    public void set_to_null() {
        nul = true;
        comps.clear();
        pos = -1;
    }

    public void set_to_value() {
        if (nul) {
            nul = false;
            // A null value gains fresh default members and pos 0; a value that is not null is left
            // as it is.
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
        return comps.get(0).self;
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch { set_boxed_value(d.to_any()); }
}
