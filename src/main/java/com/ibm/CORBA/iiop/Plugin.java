/*
 * Base plug-in interface; each plug-in receives the ORB through init.
 */
package com.ibm.CORBA.iiop;

/** An ORB plug-in, named in com.ibm.CORBA.ORBPluginClass.NAME, initialised after the properties. */
public interface Plugin {
    void init(ORB orb);
}
