package com.ibm.rmi.io;

// PLACEHOLDER: issue 5 fills this in.
public class FVDCodeBaseImpl {
    public void setPartnerVersion(int major, int minor, short extended) { }
}
