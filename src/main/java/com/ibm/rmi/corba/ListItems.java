/*
 * Returns the index when 0 <= index < count, and throws Bounds otherwise. With count 0 every index
 * fails, and the message ends "0..-1".
 */
package com.ibm.rmi.corba;

/** The index check of the DII lists. */
final class ListItems {
    private ListItems() {
    }

    static int check(int index, int count) throws org.omg.CORBA.Bounds {
        if (index < 0 || index >= count)
            throw new org.omg.CORBA.Bounds("index " + index + " outside 0.." + (count - 1));
        return index;
    }
}
