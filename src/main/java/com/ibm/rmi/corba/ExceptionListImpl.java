/*
 * Keeps TypeCodes in the order they were added. item and remove pass the index through
 * ListItems.check, so an out-of-range index raises Bounds instead of an unchecked list exception.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

/** The user exceptions a DII request may raise, by TypeCode. */
public class ExceptionListImpl extends org.omg.CORBA.ExceptionList {
    private final java.util.List<TypeCode> items = new java.util.ArrayList<>();

    public int count() {
        return items.size();
    }

    /**
     * Null and duplicate TypeCodes are accepted. Each new item takes the next index.
     */
    public void add(TypeCode exc) {
        items.add(exc);
    }

    public TypeCode item(int index) throws Bounds {
        return items.get(ListItems.check(index, items.size()));
    }

    public void remove(int index) throws Bounds {
        items.remove(ListItems.check(index, items.size()));
    }
}
