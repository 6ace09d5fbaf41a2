package com.ibm.CORBA.iiop;

/**
 * A plug-in type named through com.ibm.CORBA.ORBPluginClass; the product that uses the ORB supplies
 * the implementation.
 */
public interface LSDPlugin extends Plugin {
}
