package com.ibm.CORBA.iiop;

/** A plug-in the product using the ORB supplies. */
public interface SubcontractInit extends Plugin {
}
