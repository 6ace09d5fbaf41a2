package com.ibm.rmi.corba;

// PLACEHOLDER: issue 4 fills this in.
public class Corbaname extends Corbaloc {
    public Corbaname(String s) { super(s); }
}
