/*
 * Checks the DynAny implementation from the ORB's DynAnyFactory initial reference on structs,
 * sequences, enums and unions. Each test builds a TypeCode, creates an empty DynAny for it and
 * fills it through the cursor-based insert and get calls. The result is compared with an Any built
 * from hand-written CDR, or with a copy the factory makes from to_any.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

public class DynAnyTest extends com.ibm.rmi.TestORB {
    private final ORB orb = init();
    /**
     * l is the long TypeCode; s is a string TypeCode with bound 0, which is unbounded.
     */
    private final TypeCode l = orb.get_primitive_tc(TCKind.tk_long), s = orb.create_string_tc(0);

    private DynAnyFactory factory() throws Exception {
        return DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
    }

    @Test
    public void struct() throws Exception {
        TypeCode tc = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("n", l, null), new StructMember("s", s, null)});
        var d = DynStructHelper.narrow(factory().create_dyn_any_from_type_code(tc));
        // The cursor starts on member n; next moves it to s, so each insert goes to its own
        // member.
        d.insert_long(7);
        d.next();
        d.insert_string("x");
        Any a = orb.create_any();
        var o = orb.create_output_stream();
        o.write_long(7);
        o.write_string("x");
        // The expected Any is the same struct marshalled by hand, long then string, and read back
        // with tc.
        a.read_value(o.create_input_stream(), tc);
        assertTrue(d.to_any().equal(a));
        // The cursor still sits on the string member, so inserting a long is a type mismatch;
        // after seek(-1) there is no current component, so get_string gives InvalidValue.
        assertThrows(TypeMismatch.class, () -> d.insert_long(1));
        d.seek(-1);
        assertThrows(InvalidValue.class, () -> d.get_string());
    }

    @Test
    public void sequenceAndEnum() throws Exception {
        var q = DynSequenceHelper.narrow(factory().create_dyn_any_from_type_code(orb.create_sequence_tc(2, l)));
        // Shrinking from 2 to 1 drops an element; 3 exceeds the sequence bound of 2.
        q.set_length(2);
        q.set_length(1);
        assertEquals(1, q.get_elements().length);
        assertThrows(InvalidValue.class, () -> q.set_length(3));
        var e = DynEnumHelper.narrow(factory().create_dyn_any_from_type_code(
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A", "B", "C"})));
        // Enum values map to their index: C is 2, and 1 is B.
        e.set_as_string("C");
        assertEquals(2, e.get_as_ulong());
        e.set_as_ulong(1);
        assertEquals("B", e.get_as_string());
    }

    @Test
    public void union() throws Exception {
        Any one = orb.create_any(), dflt = orb.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        var u = DynUnionHelper.narrow(factory().create_dyn_any_from_type_code(orb.create_union_tc("IDL:U:1.0", "U", l,
            new UnionMember[] {new UnionMember("a", one, s, null), new UnionMember("b", dflt, l, null)})));
        // A fresh union starts on member a; discriminator 4 matches no label, so the default
        // member b (octet 0 label) is chosen, and the copy made from to_any must keep
        // discriminator, member and value 9.
        assertEquals("a", u.member_name());
        u.get_discriminator().insert_long(4);
        u.member().insert_long(9);
        var c = DynUnionHelper.narrow(factory().create_dyn_any(u.to_any()));
        assertEquals(4, c.get_discriminator().get_long());
        assertEquals("b", c.member_name());
        assertEquals(9, c.member().get_long());
    }
}
