/*
 * A daemon thread that checks a collection of connections and closes each one whose write has been
 * blocked longer than millis, until it is interrupted.
 */
package com.ibm.rmi.iiop;

/** Closes connections whose write has been blocked longer than SocketWriteTimeout. */
public class SocketTimerThread extends Thread {
    private final java.util.Collection<Connection> connections;
    private final long millis;

    public SocketTimerThread(java.util.Collection<Connection> connections, long millis) {
        super("ORB.socket.timer");
        setDaemon(true);
        this.connections = connections;
        this.millis = millis;
    }

    public void run() {
        try {
            while (true) {
                // Checks at least once a second: with millis 300 it checks every 300 ms, with 5000
                // every second, so a close can come up to one interval late.
                Thread.sleep(Math.min(millis, 1000));
                long now = System.currentTimeMillis();
                for (Connection c : connections)
                    if (c.writeBlockedFor(now) > millis)
                        c.close(false);
            }
        } catch (InterruptedException e) {
            // the ORB has shut down
        }
    }
}
