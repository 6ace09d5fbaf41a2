/*
 * Holds a service context id with its encoded data bytes, both fixed at construction; getData
 * returns the array as given.
 */
package com.ibm.rmi;

/** A GIOP service context. */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }
}
