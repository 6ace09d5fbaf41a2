/*
 * Builds DynAny objects for the DynamicAny API: both entry points share one check that rejects
 * TypeCode kinds a DynAny cannot hold. They then hand off to DynAnyImpl.of, which yields a
 * top-level DynAny.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.omg.CORBA.TCKind.*;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/** The "DynAnyFactory" initial reference. */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any a) throws InconsistentTypeCode {
        return create(a.type(), a);
    }

    public DynAny create_dyn_any_from_type_code(TypeCode tc) throws InconsistentTypeCode {
        // No Any is given, so the DynAny starts with the default contents of tc.
        return create(tc, null);
    }

    private DynAny create(TypeCode tc, Any a) throws InconsistentTypeCode {
        int k = tc.kind().value();
        if (k == _tk_Principal || k == _tk_native || k == _tk_abstract_interface) throw new InconsistentTypeCode();
        return DynAnyImpl.of(orb, tc, a);
    }
}
