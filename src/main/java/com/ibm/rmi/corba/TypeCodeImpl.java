/*
 * Represents every CORBA TypeCode with one mutable class whose fields are filled according to
 * kind, and long bit masks over kind values decide which fields and wire parameters apply.
 * Constructors and copy build instances, and resolve then swaps recursive placeholders for the
 * enclosing TypeCode, so the graph may contain cycles. put and get marshal TypeCodes in CDR and
 * share repeated complex TypeCodes through position-keyed indirections kept on the stream, while
 * read also reuses an equal TypeCode cached per repository id. same compares graphs while tracking
 * the pairs under comparison, and copyValue walks a TypeCode to copy one value between streams.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.TCKind.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** A TypeCode; a recursive one refers to its enclosing TypeCode object, so walks track what they have seen. */
public class TypeCodeImpl extends TypeCode {
    /** Kind of a placeholder for an enclosing TypeCode, by id or by levels up in length. */
    private static final int RECURSIVE = -1;
    /**
     * Bit k of a mask stands for TCKind value k; these kinds carry a repository id and a name.
     */
    private static final long ID = mask(_tk_objref, _tk_struct, _tk_union, _tk_enum, _tk_alias, _tk_except, _tk_value,
        _tk_value_box, _tk_native, _tk_abstract_interface);
    /** Kinds whose parameters are in an encapsulation. */
    private static final long COMPLEX = ID | mask(_tk_sequence, _tk_array);
    /**
     * Kinds with member lists; enum members have names only, so allocate gives them no types
     * array.
     */
    private static final long MEMBERS = mask(_tk_struct, _tk_union, _tk_enum, _tk_except, _tk_value);
    /**
     * String kinds, whose only parameter is a bound written directly after the kind, outside any
     * encapsulation.
     */
    private static final long STRINGS = mask(_tk_string, _tk_wstring);
    /**
     * Kinds for which length() is defined; for sequences, copyValue treats 0 as no bound.
     */
    private static final long LENGTH = STRINGS | mask(_tk_sequence, _tk_array);
    /**
     * Kinds for which content_type() is defined; union and value also keep a TypeCode in content
     * but expose it through other operations.
     */
    private static final long CONTENT = mask(_tk_sequence, _tk_array, _tk_alias, _tk_value_box);
    /**
     * Every kind below _tk_fixed that has no encapsulated parameters, strings included; minus
     * binds tighter than &, so this is (2^_tk_fixed - 1) with the COMPLEX bits cleared.
     */
    private static final long PRIMITIVE = (1L << _tk_fixed) - 1 & ~COMPLEX;
    /**
     * One shared instance per primitive kind; slots of complex kinds stay null, and the string
     * slots hold bound-0 TypeCodes.
     */
    private static final TypeCodeImpl[] PRIMITIVES = new TypeCodeImpl[_tk_fixed];

    static {
        // Fills only primitive slots, so PRIMITIVES[k] is non-null exactly when is(PRIMITIVE, k).
        for (int k = 0; k < _tk_fixed; k++)
            if (is(PRIMITIVE, k))
                PRIMITIVES[k] = new TypeCodeImpl(k);
    }

    /**
     * A TCKind value, or RECURSIVE for a placeholder.
     */
    final int kind;
    /**
     * Set for ID kinds and for placeholders by id; compact copies keep the id but blank the name.
     */
    String id, name;
    /** Element, original, boxed, discriminator or concrete base type. */
    TypeCodeImpl content;
    /**
     * length is the string, sequence or array bound, or the levels-up offset of a RECURSIVE
     * placeholder; defaultIndex is the union's default member or -1.
     */
    int length, defaultIndex;
    /**
     * digits and scale belong to fixed, modifier to value.
     */
    short digits, scale, modifier;
    /**
     * Parallel member arrays indexed alike; which of them exist depends on kind, as allocate
     * decides.
     */
    String[] names;
    TypeCodeImpl[] types;
    Any[] labels;
    Short[] visibility;

    /**
     * Leaves every parameter at its default; used for primitives and for instances that copy and
     * get fill in afterwards.
     */
    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /**
     * Used for structs and exceptions; member types are converted before resolve so placeholders
     * inside them can be replaced by this.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        allocate(members.length);
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = convert(members[i].type);
        }
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc, UnionMember[] members) {
        this(orb, kind, id, name, disc);
        defaultIndex = -1;
        allocate(members.length);
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = convert(members[i].type);
            labels[i] = members[i].label;
            // A label of octet type marks the default member, as the CORBA default label is the
            // octet zero; without one defaultIndex stays -1.
            if (labels[i].type().kind().value() == _tk_octet)
                defaultIndex = i;
        }
        resolve();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // The array is cloned, so later changes to the caller's array do not reach this TypeCode.
        names = members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode orig) {
        this(orb, kind, id, name);
        // Serves alias and value box, and value through its constructor, which passes the concrete
        // base here.
        content = convert(orig);
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(kind);
        this.id = id;
        this.name = name;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(kind);
        // Used for string and wstring and, through the next constructor, for sequences and arrays.
        length = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode elem) {
        this(orb, kind, bound);
        content = convert(elem);
    }

    /** Element type: the enclosing TypeCode offset levels up, once built. */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        // The placeholder keeps the offset in length; it is replaced only when the enclosing
        // TypeCode's constructor runs resolve, e.g. offset 1 for a sequence that is a direct
        // member of the struct it refers to.
        content = new TypeCodeImpl(RECURSIVE);
        content.length = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(kind);
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short mod, TypeCode base,
                        ValueMember[] members) {
        this(orb, kind, id, name, base);
        modifier = mod;
        allocate(members.length);
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = convert(members[i].type);
            visibility[i] = members[i].access;
        }
        resolve();
    }

    /** Placeholder for the enclosing TypeCode with this id until that one is built. */
    public TypeCodeImpl(ORB orb, String id) {
        // Has no name; put and kind() reject the placeholder if it is never replaced.
        this(orb, RECURSIVE, id, null);
    }

    /**
     * E.g. mask(_tk_short, _tk_long) is (1 << 2) | (1 << 3) = 12.
     */
    private static long mask(int... kinds) {
        long m = 0;
        for (int k : kinds)
            m |= 1L << k;
        return m;
    }

    private static boolean is(long kinds, int kind) {
        // Kinds outside 0..63 are never members, which keeps RECURSIVE (-1) and large kind values
        // from wrapping, since a long shift uses only the low six bits of its count.
        return (kind & ~63) == 0 && (kinds >>> kind & 1) != 0;
    }

    /**
     * Names always, types for all but enum, labels only for union, visibility only for value; the
     * accessors rely on these nulls to throw BadKind.
     */
    private void allocate(int n) {
        names = new String[n];
        if (kind != _tk_enum)
            types = new TypeCodeImpl[n];
        if (kind == _tk_union)
            labels = new Any[n];
        if (kind == _tk_value)
            visibility = new Short[n];
    }

    /** Replaces the recursive placeholders for this in its member types, at any depth. */
    private void resolve() {
        // Top is pre-seeded in seen so the walk never re-enters it through a member that already
        // points back to it; direct members are at depth 1.
        resolveMembers(this, 1, new IdentityHashMap<>(Map.of(this, this)));
    }

    private void resolveMembers(TypeCodeImpl top, int depth, Map<TypeCodeImpl, TypeCodeImpl> seen) {
        for (int i = 0; types != null && i < types.length; i++)
            types[i] = types[i].resolve(top, depth, seen);
    }

    /** Depth counts the structs, unions, values and exceptions from top down to this. */
    private TypeCodeImpl resolve(TypeCodeImpl top, int depth, Map<TypeCodeImpl, TypeCodeImpl> seen) {
        // A placeholder by offset matches when its offset equals the depth, one by id when the ids
        // agree; others are left for an outer resolve. E.g. offset 2 inside a struct that is
        // itself a member of the target: the inner struct's own resolve leaves it, and the outer
        // one reaches it at depth 2.
        if (kind == RECURSIVE && (id == null ? length == depth : id.equals(top.id)))
            return top;
        // seen stops the walk at nodes already visited, so cycles made by earlier resolves do not
        // loop; content keeps the depth, since only member lists add a level.
        if (seen.put(this, this) == null) {
            if (content != null)
                content = content.resolve(top, depth, seen);
            resolveMembers(top, depth + 1, seen);
        }
        return this;
    }

    public static TypeCode get_primitive_tc(TCKind k) {
        // string and wstring count as primitive here and give the shared bound-0 instance.
        if (!is(PRIMITIVE, k.value()))
            throw new BAD_PARAM("no primitive TypeCode of kind " + k.value());
        return PRIMITIVES[k.value()];
    }

    public static TypeCodeImpl convert(TypeCode tc) {
        // Own instances pass through unchanged; any other TypeCode is rebuilt.
        return tc instanceof TypeCodeImpl || tc == null ? (TypeCodeImpl) tc : copy(tc, false, new IdentityHashMap<>());
    }

    public TypeCode get_compact_typecode() {
        // Always builds a new graph, even from a TypeCodeImpl; names and member names become
        // empty, but repository ids stay.
        return copy(this, true, new IdentityHashMap<>());
    }

    /** Built through tc's operations, without names when compact. */
    private static TypeCodeImpl copy(TypeCode tc, boolean compact, Map<TypeCode, TypeCodeImpl> done) {
        // done maps each source TypeCode, by identity, to its copy; the copy is registered before
        // its parameters are read, so a cycle in the source meets the partly built copy and ends.
        TypeCodeImpl c = done.get(tc);
        if (c != null || tc == null)
            return c;
        int k = tc.kind().value();
        done.put(tc, c = new TypeCodeImpl(k));
        try {
            if (is(ID, k)) {
                c.id = tc.id();
                c.name = compact ? "" : tc.name();
            }
            if (is(LENGTH, k))
                c.length = tc.length();
            if (is(CONTENT, k))
                c.content = copy(tc.content_type(), compact, done);
            if (k == _tk_fixed) {
                c.digits = tc.fixed_digits();
                c.scale = tc.fixed_scale();
            }
            if (k == _tk_union) {
                c.content = copy(tc.discriminator_type(), compact, done);
                c.defaultIndex = tc.default_index();
            }
            if (k == _tk_value) {
                c.modifier = tc.type_modifier();
                // A null concrete base is copied as a tk_null TypeCode, so content is never null
                // here.
                c.content = copy(Objects.requireNonNullElse(tc.concrete_base_type(), PRIMITIVES[_tk_null]), compact, done);
            }
            if (is(MEMBERS, k)) {
                // allocate picks the arrays by kind, so the null checks below copy only what this
                // kind has.
                c.allocate(tc.member_count());
                for (int i = 0; i < c.names.length; i++) {
                    c.names[i] = compact ? "" : tc.member_name(i);
                    if (c.types != null)
                        c.types[i] = copy(tc.member_type(i), compact, done);
                    if (c.labels != null)
                        c.labels[i] = tc.member_label(i);
                    if (c.visibility != null)
                        c.visibility[i] = tc.member_visibility(i);
                }
            }
        } catch (BadKind | Bounds e) {
            // Checked BadKind and Bounds from the source become the unchecked BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString());
        }
        return c;
    }

    public TypeCodeImpl unalias() {
        TypeCodeImpl t = this;
        // Follows alias chains of any length, e.g. an alias of an alias of long gives the long
        // TypeCode.
        while (t.kind == _tk_alias)
            t = t.content;
        return t;
    }

    public boolean equal(TypeCode tc) {
        // Each top-level call gets a fresh pairs list; convert lets foreign TypeCodes be compared
        // structurally.
        return same(this, convert(tc), false, new ArrayList<>());
    }

    public boolean equivalent(TypeCode tc) {
        return same(this, convert(tc), true, new ArrayList<>());
    }

    /** Pairs being compared further up are taken as the same. */
    private static boolean same(TypeCodeImpl a, TypeCodeImpl b, boolean equiv, List<TypeCodeImpl> pairs) {
        // Equivalence strips aliases at every level, since same recurses through content and
        // types.
        if (equiv && a != null && b != null) {
            a = a.unalias();
            b = b.unalias();
        }
        if (a == b)
            return true;
        if (a == null || b == null || a.kind != b.kind)
            return false;
        // pairs holds a and b alternately; a pair already under comparison higher up counts as
        // equal, which is how two recursive graphs compare without endless recursion.
        for (int i = 0; i < pairs.size(); i += 2)
            if (pairs.get(i) == a && pairs.get(i + 1) == b)
                return true;
        // For equivalent(), two non-empty repository ids settle the question without looking at
        // the structure.
        if (equiv && is(ID, a.kind) && !a.id.isEmpty() && !b.id.isEmpty())
            return a.id.equals(b.id);
        // Recorded before the recursion below, so cycles back to this pair stop at the check
        // above.
        pairs.add(a);
        pairs.add(b);
        // Fields a kind does not use stay at their defaults on both sides, so comparing every
        // field is harmless; names count only for equal(), labels compare by Any.equal, and nested
        // TypeCodes recurse with the same pairs.
        return a.length == b.length && a.defaultIndex == b.defaultIndex && a.digits == b.digits && a.scale == b.scale
            && a.modifier == b.modifier && Arrays.equals(a.visibility, b.visibility)
            && (equiv || Objects.equals(a.id, b.id) && Objects.equals(a.name, b.name))
            && Arrays.equals(a.names, b.names, (x, y) -> equiv ? 0 : x.compareTo(y))
            && Arrays.equals(a.labels, b.labels, (x, y) -> x.equal(y) ? 0 : 1)
            && same(a.content, b.content, equiv, pairs)
            && Arrays.equals(a.types, b.types, (x, y) -> same(x, y, equiv, pairs) ? 0 : 1);
    }

    /** Indirections reach only TypeCodes inside the same top-level one. */
    public void write(CDROutputStream out) {
        put(out);
        // Other entries in the stream's indirections map are kept; only TypeCode positions are
        // forgotten, so the next top-level TypeCode is written in full.
        out.indirections.keySet().removeIf(k -> k instanceof TypeCodeImpl);
    }

    private void put(CDROutputStream out) {
        if (kind == RECURSIVE)
            throw new BAD_TYPECODE("unresolved recursive TypeCode");
        // Aligned before the position is taken, so a recorded position, and any indirection
        // target, is the kind long itself.
        out.align(4);
        Integer at = out.indirections.get(this);
        if (at != null) {
            // The marker long, then the offset from the offset field's own position back to the
            // earlier kind; e.g. a TypeCode at 8 repeated with its offset field at 40 gives -32.
            out.write_long(CDROutputStream.INDIRECTION);
            out.write_long(at - out.size());
            return;
        }
        // Only encapsulated kinds are recorded and so can be indirection targets; recording before
        // the body lets a recursive member refer back to this one.
        if (is(COMPLEX, kind))
            out.indirections.put(this, out.size());
        out.write_long(kind);
        // Strings carry their bound and fixed its digits and scale directly after the kind; other
        // simple kinds have nothing more.
        if (is(STRINGS, kind)) {
            out.write_long(length);
        } else if (kind == _tk_fixed) {
            out.write_ushort(digits);
            out.write_short(scale);
        } else if (is(COMPLEX, kind)) {
            out.encapsulation(() -> putBody(out));
        }
    }

    /**
     * Order follows the CDR TypeCode layout: id and name, value modifier, the content TypeCode,
     * union default index, sequence or array bound, then member count and, per member, label,
     * name, type and visibility.
     */
    private void putBody(CDROutputStream out) {
        if (is(ID, kind)) {
            out.write_string(id);
            out.write_string(name);
        }
        if (kind == _tk_value)
            out.write_short(modifier);
        if (content != null)
            content.put(out);
        if (kind == _tk_union)
            out.write_long(defaultIndex);
        if (kind == _tk_sequence || kind == _tk_array)
            out.write_long(length);
        // Enums write only the count and names, as they have no types array.
        if (names != null)
            out.write_long(names.length);
        for (int i = 0; names != null && i < names.length; i++) {
            if (labels != null)
                labels[i].write_value(out);
            out.write_string(names[i]);
            if (types != null)
                types[i].put(out);
            if (visibility != null)
                out.write_short(visibility[i]);
        }
    }

    /** Reuses the ORB's TypeCode of the same id when equal. */
    public static TypeCodeImpl read(CDRInputStream in) {
        // get parses the whole graph first; the cache is consulted only for TypeCodes with a
        // non-empty id.
        TypeCodeImpl t = get(in);
        if (t.id == null || t.id.isEmpty())
            return t;
        // The stream's ORB must implement TypeCodeFactory, or the cast throws ClassCastException.
        TypeCodeFactory f = (TypeCodeFactory) in.orb();
        TypeCodeImpl cached = f.getTypeCode(t.id);
        // An equal cached TypeCode is returned so repeated reads share one instance; a different
        // one under the same id replaces the cache entry.
        if (cached != null && cached.equal(t))
            return cached;
        f.setTypeCode(t.id, t);
        return t;
    }

    private static TypeCodeImpl get(CDRInputStream in) {
        in.align(4);
        // at is taken after alignment and before the kind, matching the position put records.
        int at = in.getPosition(), k = in.read_long();
        if (k == CDROutputStream.INDIRECTION) {
            // getPosition() is evaluated before read_long(), so the offset is added to the offset
            // field's own position, as put computed it; a position holding no TypeCode is a
            // MARSHAL error.
            if (in.indirections.get(in.getPosition() + in.read_long()) instanceof TypeCodeImpl t)
                return t;
            throw new MARSHAL("bad TypeCode indirection");
        }
        // Strings are excluded so each string TypeCode read keeps its own bound instead of sharing
        // the bound-0 instance.
        if (is(PRIMITIVE & ~STRINGS, k))
            return PRIMITIVES[k];
        TypeCodeImpl t = new TypeCodeImpl(k);
        // Registered before the body is read so an indirection inside the body can reach this
        // TypeCode, which brings recursive TypeCodes back as cycles.
        in.indirections.put(at, t);
        if (is(STRINGS, k)) {
            t.length = in.read_long();
        } else if (k == _tk_fixed) {
            t.digits = in.read_ushort();
            t.scale = in.read_short();
        } else if (is(COMPLEX, k)) {
            in.encapsulation(() -> t.getBody(in));
        } else {
            // Reached by kinds at or above _tk_fixed that are neither fixed nor complex, and by
            // values outside 0..63.
            throw new MARSHAL("unknown TypeCode kind " + k);
        }
        return t;
    }

    private TypeCodeImpl getBody(CDRInputStream in) {
        if (is(ID, kind)) {
            id = in.read_string();
            name = in.read_string();
        }
        if (kind == _tk_value)
            modifier = in.read_short();
        // Union discriminator and value base are read into content too, beyond content_type's
        // kinds.
        if (is(CONTENT | mask(_tk_union, _tk_value), kind))
            content = get(in);
        if (kind == _tk_union)
            defaultIndex = in.read_long();
        if (kind == _tk_sequence || kind == _tk_array)
            length = in.read_long();
        if (!is(MEMBERS, kind))
            return this;
        int n = in.read_long();
        // A count above the octets left cannot be real, since every member takes at least its
        // name's length long; this bounds the arrays allocate makes.
        if (n < 0 || n > in.available())
            throw new MARSHAL("bad member count " + n);
        allocate(n);
        for (int i = 0; i < n; i++) {
            if (labels != null)
                labels[i] = AnyImpl.read(in, i == defaultIndex ? PRIMITIVES[_tk_octet] : content);
            names[i] = in.read_string();
            if (types != null)
                types[i] = get(in);
            if (visibility != null)
                visibility[i] = in.read_short();
        }
        return this;
    }

    /** Any's read_value, write_value and equal go through this. */
    public static void copyValue(TypeCode tc, InputStream in, OutputStream out) {
        // Aliases are stripped first; each case reads one value of its kind and writes it at once,
        // recursing for constructed types, so in and out stay in step.
        TypeCodeImpl t = convert(tc).unalias();
        switch (t.kind) {
            case _tk_null, _tk_void -> { }
            case _tk_short, _tk_ushort -> out.write_short(in.read_short());
            // Enums travel as their ordinal in a long.
            case _tk_long, _tk_ulong, _tk_enum -> out.write_long(in.read_long());
            case _tk_longlong, _tk_ulonglong -> out.write_longlong(in.read_longlong());
            case _tk_float -> out.write_float(in.read_float());
            case _tk_double -> out.write_double(in.read_double());
            case _tk_boolean -> out.write_boolean(in.read_boolean());
            case _tk_char -> out.write_char(in.read_char());
            case _tk_wchar -> out.write_wchar(in.read_wchar());
            case _tk_octet -> out.write_octet(in.read_octet());
            case _tk_any -> out.write_any(in.read_any());
            case _tk_TypeCode -> out.write_TypeCode(in.read_TypeCode());
            case _tk_string -> out.write_string(in.read_string());
            case _tk_wstring -> out.write_wstring(in.read_wstring());
            // Fixed values carry no length of their own, so the TypeCode's digits and scale drive
            // both sides, which needs the CDR stream types.
            case _tk_fixed -> ((CDROutputStream) out).write_fixed(((CDRInputStream) in).read_fixed(t.digits, t.scale),
                t.digits, t.scale);
            case _tk_struct, _tk_except -> {
                // An exception value starts with its repository id string.
                if (t.kind == _tk_except)
                    out.write_string(in.read_string());
                for (TypeCodeImpl m : t.types)
                    copyValue(m, in, out);
            }
            case _tk_sequence, _tk_array -> {
                // Arrays have a fixed length and no count on the wire; sequences send their count
                // first.
                int n = t.length;
                if (t.kind == _tk_sequence) {
                    n = in.read_long();
                    // A bound of 0 means no bound; e.g. bound 5 with a count of 7 throws MARSHAL.
                    if (n < 0 || t.length > 0 && n > t.length)
                        throw new MARSHAL("sequence of " + n + " past its bound " + t.length);
                    out.write_long(n);
                }
                for (int i = 0; i < n; i++)
                    copyValue(t.content, in, out);
            }
            // These kinds are handed to AnyImpl, which reads the whole value into an Any and
            // writes it back out.
            case _tk_objref, _tk_value, _tk_value_box, _tk_abstract_interface -> AnyImpl.read(in, t).write_value(out);
            case _tk_union -> {
                Any d = AnyImpl.read(in, t.content);
                d.write_value(out);
                // With no matching label and no default, m is -1 and only the discriminator is
                // copied.
                int m = t.select(d);
                if (m >= 0)
                    copyValue(t.types[m], in, out);
            }
            default -> throw new BAD_TYPECODE("no values of kind " + t.kind);
        }
    }

    /** The member the discriminator value d selects, or -1. */
    public int select(Any d) {
        // The default member's label is skipped, being only a marker; each other label is re-read
        // as the discriminator's type before comparing. E.g. labels 1 and 2 with a default at
        // index 2 and d = 5 give 2.
        for (int i = 0; i < labels.length; i++)
            if (i != defaultIndex && AnyImpl.read(labels[i].create_input_stream(), d.type()).equal(d))
                return i;
        return defaultIndex;
    }

    public TCKind kind() {
        // TCKind has no value for a placeholder, so asking an unresolved one for its kind fails.
        if (kind == RECURSIVE)
            throw new BAD_TYPECODE("unresolved recursive TypeCode " + id);
        return TCKind.from_int(kind);
    }

    /**
     * Shared guard for the accessors: BadKind when this kind is outside the mask, else v
     * unchanged.
     */
    private <T> T check(long kinds, T v) throws BadKind {
        if (!is(kinds, kind))
            throw new BadKind();
        return v;
    }

    private static <T> T member(T[] a, int i) throws BadKind, Bounds {
        // A null array means this kind lacks that member attribute, which the API reports as
        // BadKind; an index outside the array gives Bounds.
        if (a == null)
            throw new BadKind();
        if (i < 0 || i >= a.length)
            throw new Bounds();
        return a[i];
    }

    public String id() throws BadKind {
        return check(ID, id);
    }

    public String name() throws BadKind {
        return check(ID, name);
    }

    public int member_count() throws BadKind {
        // Checks names alone, so an enum counts its names.
        return check(MEMBERS, names).length;
    }

    public String member_name(int i) throws BadKind, Bounds {
        return member(names, i);
    }

    public TypeCode member_type(int i) throws BadKind, Bounds {
        // Enums have no types array, so this throws BadKind for them.
        return member(types, i);
    }

    public Any member_label(int i) throws BadKind, Bounds {
        return member(labels, i);
    }

    public TypeCode discriminator_type() throws BadKind {
        // Union discriminator and value base both live in content; the kind check picks which
        // meaning applies.
        return check(1L << _tk_union, content);
    }

    public int default_index() throws BadKind {
        return check(1L << _tk_union, defaultIndex);
    }

    public int length() throws BadKind {
        return check(LENGTH, length);
    }

    public TypeCode content_type() throws BadKind {
        return check(CONTENT, content);
    }

    public short fixed_digits() throws BadKind {
        return check(1L << _tk_fixed, digits);
    }

    public short fixed_scale() throws BadKind {
        return check(1L << _tk_fixed, scale);
    }

    public short member_visibility(int i) throws BadKind, Bounds {
        return member(visibility, i);
    }

    public short type_modifier() throws BadKind {
        return check(1L << _tk_value, modifier);
    }

    public TypeCode concrete_base_type() throws BadKind {
        return check(1L << _tk_value, content);
    }
}
