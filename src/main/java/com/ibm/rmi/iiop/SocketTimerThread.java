package com.ibm.rmi.iiop;

// PLACEHOLDER: issue 5 fills this in.
public class SocketTimerThread extends Thread {
    public SocketTimerThread(Object table, long millis) { }
}
