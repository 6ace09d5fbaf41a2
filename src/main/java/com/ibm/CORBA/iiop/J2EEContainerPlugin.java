/*
 * Plug-in consulted with a repository id before a value factory is registered or unregistered.
 */
package com.ibm.CORBA.iiop;

/** The J2EE container's plug-in; may veto value factory (un)registration with NO_PERMISSION. */
public interface J2EEContainerPlugin extends Plugin {
    void checkRegister_value_factory(String id);

    void checkUnregister_value_factory(String id);
}
