package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;

public class TypeCodeAnyTest {
    private final Properties props = new Properties();
    { props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB"); }
    private final ORB orb = ORB.init(new String[0], props);
    private final TypeCode l = orb.get_primitive_tc(TCKind.tk_long);

    @After
    public void destroy() {
        orb.destroy();
    }

    private TypeCode node() {
        return orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {
            new StructMember("r", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:R:1.0")), null),
            new StructMember("o", orb.create_recursive_sequence_tc(0, 1), null)});
    }

    private TypeCode union() {
        Any one = orb.create_any(), dflt = orb.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        return orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("a", one, l, null), new UnionMember("b", dflt, orb.create_string_tc(0), null)});
    }

    private Any any(TypeCode tc, Consumer<OutputStream> value) {
        OutputStream out = orb.create_output_stream();
        value.accept(out);
        Any a = orb.create_any();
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
        TypeCode[] tcs = {node(), orb.create_interface_tc("IDL:I:1.0", "I"),
            orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {new StructMember("a", l, null)}), union(),
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"x", "y"}), orb.create_alias_tc("IDL:A:1.0", "A", l),
            orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[0]), orb.create_value_tc("IDL:V:1.0", "V",
                VM_NONE.value, null, new ValueMember[] {new ValueMember("m", "", "", "", l, null, PUBLIC_MEMBER.value)}),
            orb.create_value_box_tc("IDL:B:1.0", "B", l), orb.create_native_tc("IDL:N:1.0", "N"),
            orb.create_abstract_interface_tc("IDL:T:1.0", "T"), orb.create_string_tc(5), orb.create_wstring_tc(6),
            orb.create_sequence_tc(7, l), orb.create_array_tc(8, l), orb.create_fixed_tc((short) 9, (short) 2)};
        int[] kinds = {15, 14, 15, 16, 17, 21, 22, 29, 30, 31, 32, 18, 27, 19, 20, 28};
        for (int i = 0; i < tcs.length; i++) {
            assertEquals(kinds[i], tcs[i].kind().value());
            OutputStream out = orb.create_output_stream();
            out.write_TypeCode(tcs[i]);
            out.write_TypeCode(tcs[i]);
            org.omg.CORBA.portable.InputStream in = out.create_input_stream();
            TypeCode back = in.read_TypeCode();
            assertTrue(back.equal(tcs[i]));
            if (i < 11) // by id, from the ORB's cache
                assertSame(back, in.read_TypeCode());
            assertTrue(tcs[i].get_compact_typecode().equivalent(tcs[i]));
        }
        TypeCode compact = tcs[0].get_compact_typecode();
        assertTrue(!compact.equal(tcs[0]) && compact.member_name(0).isEmpty());
        assertSame(tcs[0], tcs[0].member_type(0).content_type());
        assertSame(tcs[0], tcs[0].member_type(1).content_type());
        assertEquals(1, tcs[3].default_index());
        assertEquals(1, tcs[3].member_label(0).extract_long());
        assertTrue(tcs[5].equivalent(l) && !tcs[5].equal(l));
        assertEquals(5, tcs[11].length());
        assertEquals(9, tcs[15].fixed_digits());
    }
}
