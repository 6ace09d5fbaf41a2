/*
 * Exercises TypeCode construction and marshalling, Any values and DII helper objects on one ORB.
 * node builds a self-referential struct in two ways, and union a long-discriminated union whose
 * octet 0 label marks the default. any reads hand-written CDR into an Any of a given TypeCode, and
 * roundTrip writes an Any to a stream and reads it back, so tests compare values after a full
 * marshal cycle. The Val value type travels through a factory registered for its repository id.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.util.function.Consumer;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;

public class TypeCodeAnyTest extends com.ibm.rmi.TestORB {
    private final ORB orb = init();
    private final TypeCode l = orb.get_primitive_tc(TCKind.tk_long);

    private TypeCode node() {
        // Member r is a sequence of R named by create_recursive_tc with R's own id, member o uses
        // create_recursive_sequence_tc(0, 1) to point one level up; both content types must
        // resolve to the struct itself.
        return orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {
            new StructMember("r", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:R:1.0")), null),
            new StructMember("o", orb.create_recursive_sequence_tc(0, 1), null)});
    }

    private TypeCode union() {
        Any one = orb.create_any(), dflt = orb.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        // Label 1 selects a (a long); the octet 0 label makes b (a string) the default member.
        return orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("a", one, l, null), new UnionMember("b", dflt, orb.create_string_tc(0), null)});
    }

    private Any any(TypeCode tc, Consumer<OutputStream> value) {
        OutputStream out = orb.create_output_stream();
        value.accept(out);
        Any a = orb.create_any();
        // The stream must hold just the marshalled value for tc, with no TypeCode in front.
        a.read_value(out.create_input_stream(), tc);
        return a;
    }

    private Any roundTrip(Any a) {
        OutputStream out = orb.create_output_stream();
        out.write_any(a);
        return out.create_input_stream().read_any();
    }

    @Test
    public void typeCodes() throws Exception {
        TypeCode[] tcs = {node(), orb.create_interface_tc("IDL:I:1.0", "I"), union(),
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"x", "y"}), orb.create_alias_tc("IDL:A:1.0", "A", l),
            orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[0]), orb.create_value_tc("IDL:V:1.0", "V",
                VM_NONE.value, null, new ValueMember[] {new ValueMember("m", "", "", "", l, null, PUBLIC_MEMBER.value)}),
            orb.create_value_box_tc("IDL:B:1.0", "B", l), orb.create_native_tc("IDL:N:1.0", "N"),
            orb.create_abstract_interface_tc("IDL:T:1.0", "T"), orb.create_string_tc(5), orb.create_wstring_tc(6),
            orb.create_sequence_tc(7, l), orb.create_array_tc(8, l), orb.create_fixed_tc((short) 9, (short) 2)};
        // Expected TCKind integer values, one for each entry of tcs in the same order.
        int[] kinds = {15, 14, 16, 17, 21, 22, 29, 30, 31, 32, 18, 27, 19, 20, 28};
        for (int i = 0; i < tcs.length; i++) {
            assertEquals(kinds[i], tcs[i].kind().value());
            OutputStream out = orb.create_output_stream();
            out.write_TypeCode(tcs[i]);
            // Written twice so the second read can be compared with the first.
            out.write_TypeCode(tcs[i]);
            org.omg.CORBA.portable.InputStream in = out.create_input_stream();
            TypeCode back = in.read_TypeCode();
            assertTrue(back.equal(tcs[i]));
            if (i < 10) // by id, from the ORB's cache
                assertSame(back, in.read_TypeCode());
            assertTrue(tcs[i].get_compact_typecode().equivalent(tcs[i]));
        }
        com.ibm.CORBA.iiop.CDROutputStream out = (com.ibm.CORBA.iiop.CDROutputStream) orb.create_output_stream();
        out.write_TypeCode(tcs[0]);
        int once = out.size();
        out.write_TypeCode(tcs[0]);
        assertTrue(out.size() >= 2 * once); // no indirection from one top-level TypeCode to another
        TypeCode compact = tcs[0].get_compact_typecode();
        // The compact form drops member names, so it is no longer equal, though still equivalent.
        assertTrue(!compact.equal(tcs[0]) && compact.member_name(0).isEmpty());
        assertSame(tcs[0], tcs[0].member_type(0).content_type());
        assertSame(tcs[0], tcs[0].member_type(1).content_type());
        // b, with the octet label, is index 1, and a's label is the long 1.
        assertEquals(1, tcs[2].default_index());
        assertEquals(1, tcs[2].member_label(0).extract_long());
        // An alias is equivalent to the type it names but not equal to it.
        assertTrue(tcs[4].equivalent(l) && !tcs[4].equal(l));
        assertEquals(5, tcs[10].length());
        assertEquals(9, tcs[14].fixed_digits());
    }

    @Test
    public void anyRoundTrip() {
        // First union: discriminator 1, a = 6; second: discriminator 2 matches no label and takes
        // the default string. Node: outer r holds one R whose r is empty and whose o holds one R
        // with both sequences empty; the last 0 is the outer o.
        Any[] anys = {any(union(), o -> { o.write_long(1); o.write_long(6); }),
            any(union(), o -> { o.write_long(2); o.write_string("dflt"); }),
            any(node(), o -> o.write_long_array(new int[] {1, 0, 1, 0, 0, 0}, 0, 6))};
        for (Any a : anys)
            assertTrue(roundTrip(a).equal(a));
        // The default member must survive the round trip: discriminator 2, then the string.
        org.omg.CORBA.portable.InputStream in = roundTrip(anys[1]).create_input_stream();
        assertEquals(2, in.read_long());
        assertEquals("dflt", in.read_string());
        // The two unions differ in discriminator and member type.
        assertFalse(anys[0].equal(anys[1]));
    }

    @Test
    public void diiObjects() throws Exception {
        NVList list = orb.create_list(2);
        Any v = orb.create_any();
        v.insert_string("v");
        // After remove(0) the remaining item b shifts to index 0.
        list.add_value("a", v, ARG_IN.value);
        list.add_item("b", ARG_OUT.value);
        assertEquals("v", list.item(0).value().extract_string());
        assertEquals(ARG_OUT.value, list.item(1).flags());
        list.remove(0);
        assertEquals("b", list.item(0).name());
        ExceptionList el = orb.create_exception_list();
        el.add(l);
        assertSame(l, el.item(0));
        ContextList cl = orb.create_context_list();
        cl.add("c");
        assertEquals("c", cl.item(0));
        Environment env = orb.create_environment();
        // clear drops the stored exception, so exception() then returns null.
        env.exception(new BAD_PARAM());
        env.clear();
        assertNull(env.exception());
    }

    /**
     * A streamable value that marshals only its int n; _type builds its TypeCode from the default
     * singleton ORB.
     */
    public static class Val implements org.omg.CORBA.portable.StreamableValue {
        int n;

        public String[] _truncatable_ids() {
            return new String[] {"IDL:Val:1.0"};
        }

        public void _read(org.omg.CORBA.portable.InputStream in) {
            n = in.read_long();
        }

        public void _write(OutputStream out) {
            out.write_long(n);
        }

        public TypeCode _type() {
            return ORB.init().create_value_tc("IDL:Val:1.0", "Val", VM_NONE.value, null, new ValueMember[0]);
        }
    }

    @Test
    public void valueThroughFactory() {
        ((org.omg.CORBA_2_3.ORB) orb).register_value_factory("IDL:Val:1.0", in -> in.read_value(new Val() {}));
        // The registered factory reads into an anonymous subclass of Val, so a result whose class
        // is not Val itself but still has n = 7 shows extraction went through the factory.
        Val v = new Val();
        v.n = 7;
        Any a = orb.create_any();
        a.insert_Value(v);
        Val back = (Val) roundTrip(a).extract_Value();
        assertNotSame(Val.class, back.getClass());
        assertEquals(7, back.n);
    }

    @Test
    public void errors() {
        // tk_struct is not a primitive kind, a long has no members, the union has only indices 0
        // and 1, an empty Any holds no long, and a fresh NVList of capacity 2 still has no item 0.
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(TCKind.tk_struct));
        assertThrows(BadKind.class, () -> l.member_count());
        assertThrows(org.omg.CORBA.TypeCodePackage.Bounds.class, () -> union().member_name(2));
        Any a = orb.create_any();
        assertThrows(BAD_OPERATION.class, () -> a.extract_long());
        a.insert_long(1);
        assertThrows(BAD_OPERATION.class, () -> a.extract_string());
        assertThrows(Bounds.class, () -> orb.create_list(2).item(0));
    }
}
