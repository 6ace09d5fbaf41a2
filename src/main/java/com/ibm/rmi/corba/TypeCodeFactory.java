/*
 * Declares a store keyed by repository id, which TypeCodeImpl.read reaches by casting the stream's
 * ORB.
 */
package com.ibm.rmi.corba;

/** Caches TypeCodes read from streams by repository id. */
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl tc);

    TypeCodeImpl getTypeCode(String id);
}
