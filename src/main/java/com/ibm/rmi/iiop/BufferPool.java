/*
 * Recycles byte arrays of one fixed size: getBuffer reuses the most recently released array or
 * allocates a new one, releaseBuffer keeps arrays up to maxPooled, and both lock the pool.
 */
package com.ibm.rmi.iiop;

/** Pooled byte[] buffers of one size for output streams. */
public class BufferPool {
    private final int bufferSize;
    private final int maxPooled;
    private final java.util.ArrayDeque<byte[]> free = new java.util.ArrayDeque<>();

    public BufferPool(String name, int bufferSize, int maxPooled) {
        this.bufferSize = bufferSize;
        this.maxPooled = maxPooled;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized byte[] getBuffer() {
        byte[] b = free.poll();
        return b != null ? b : new byte[bufferSize];
    }

    public synchronized void releaseBuffer(byte[] b) {
        // Arrays of another size, or any beyond maxPooled, are left to the garbage collector;
        // pooled arrays keep their old contents.
        if (b.length == bufferSize && free.size() < maxPooled)
            free.push(b);
    }
}
