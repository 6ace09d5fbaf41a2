package com.ibm.CORBA.iiop;

/**
 * An ORB plug-in, named through com.ibm.CORBA.ORBPluginClass.NAME and initialised once the ORB has
 * read its properties.
 */
public interface Plugin {
    void init(ORB orb);
}
