/*
 * Plug-in contract that is handed each connection's read loop to run.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/** Runs the read loop of each connection. */
public interface ReaderPool extends Plugin {
    void startReader(Runnable readLoop);
}
