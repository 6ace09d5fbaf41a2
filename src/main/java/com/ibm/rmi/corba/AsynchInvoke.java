package com.ibm.rmi.corba;

// PLACEHOLDER: issue 5 fills this in.
public class AsynchInvoke implements Runnable {
    public AsynchInvoke(ORB orb, RequestImpl req, boolean notify) { }
    public void run() { }
}
