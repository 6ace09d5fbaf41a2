/*
 * Declares one query that reports the highest GIOP minor version to use.
 */
package com.ibm.rmi.corba;

/** The highest GIOP minor version used for messages. */
public interface GIOPVersionProvider {
    byte getMaxGIOPMinor();
}
