/*
 * Encodes CDR values big-endian into a byte array that grows as needed, taking buffers from the
 * ORB's normal or large-data buffer pool when the size fits. Every typed write first aligns
 * relative to base, and align also reserves room for the value, so the write_* methods store bytes
 * directly after it. encapsulation moves base to just past a 4-byte length slot so nested data
 * aligns from its own start, then restores base and fills in the length. releaseBuffer hands the
 * current buffer back to a pool, so the stream must not write after calling it.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;

/** The CDR encoder: a growing big-endian buffer from the ORB's buffer pools. */
public abstract class EncoderOutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    protected final ORB orb;
    protected byte[] buf;
    protected int index;
    /** Alignment is counted from here: the message or encapsulation start. */
    protected int base;
    private final int growBy;

    protected EncoderOutputStream(ORB orb, int size, int growBy) {
        this.orb = orb;
        this.growBy = growBy;
        // At least 16 bytes, so a tiny or zero size still holds an 8-byte value with up to 7 bytes
        // of padding.
        buf = allocate(Math.max(size, 16));
    }

    /** The default buffer and fragment size. */
    public static int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    private byte[] allocate(int n) {
        BufferPool pool = orb.getBufferPool(), large = orb.getLargeDataBufferPool();
        // A request up to the normal pool's buffer size gets a pooled buffer, which may be larger
        // than n; above that the large-data pool is tried; beyond both a fresh array is made.
        if (pool != null && n <= pool.getBufferSize())
            return pool.getBuffer();
        if (large != null && n <= large.getBufferSize())
            return large.getBuffer();
        return new byte[n];
    }

    protected final void reserve(int n) {
        if (index + n > buf.length) {
            // Grows to what is needed or by growBy, whichever is larger, doubling when growBy is 0
            // or less: with 1024 bytes, growBy 0, and 8 more bytes at index 1020, the new size is
            // max(1028, 2048) = 2048.
            byte[] b = allocate(Math.max(index + n, buf.length + (growBy > 0 ? growBy : buf.length)));
            System.arraycopy(buf, 0, b, 0, index);
            // The old buffer goes back to its pool only after its bytes have been copied.
            releaseBuffer();
            buf = b;
        }
    }

    public final void align(int n) {
        // Padding counts from base, not from 0: with base 4, index 10 and align(8), pad is (8 - 6
        // % 8) % 8 = 2.
        int pad = (n - (index - base) % n) % n;
        // Reserves the value's n bytes as well, so callers store without a reserve of their own.
        reserve(pad + n);
        for (int i = 0; i < pad; i++)
            buf[index++] = 0;
    }

    public int size() {
        return index;
    }

    public byte[] toByteArray() {
        return java.util.Arrays.copyOf(buf, index);
    }

    public void releaseBuffer() {
        BufferPool pool = orb.getBufferPool(), large = orb.getLargeDataBufferPool();
        // A buffer returns to a pool only when its length equals that pool's size exactly; arrays
        // of any other size are left to the garbage collector.
        if (pool != null && buf.length == pool.getBufferSize())
            pool.releaseBuffer(buf);
        else if (large != null && buf.length == large.getBufferSize())
            large.releaseBuffer(buf);
    }

    /** Length-prefixed; body fills it in its own byte order and alignment. */
    public void encapsulation(Runnable body) {
        align(4);
        int at = index;
        // Leaves a 4-byte slot for the length, filled in once the body's size is known.
        index += 4;
        int oldBase = base;
        // Alignment inside the encapsulation counts from just after the length, where the
        // byte-order octet starts.
        base = index;
        // false is the big-endian byte-order flag that opens the encapsulation.
        write_boolean(false);
        body.run();
        base = oldBase;
        // The length counts the byte-order octet and the body but not the slot itself: a 5-byte
        // body gives 6.
        putLong(at, index - at - 4);
    }

    protected final void putLong(int at, int v) {
        buf[at] = (byte) (v >>> 24);
        buf[at + 1] = (byte) (v >>> 16);
        buf[at + 2] = (byte) (v >>> 8);
        buf[at + 3] = (byte) v;
    }

    public void write(int b) {
        write_octet((byte) b);
    }

    public void write_boolean(boolean v) {
        write_octet((byte) (v ? 1 : 0));
    }

    public void write_octet(byte v) {
        reserve(1);
        buf[index++] = v;
    }

    public void write_short(short v) {
        align(2);
        // No reserve is needed here: align(2) has already made room for two bytes.
        buf[index++] = (byte) (v >>> 8);
        buf[index++] = (byte) v;
    }

    public void write_ushort(short v) {
        write_short(v);
    }

    public void write_long(int v) {
        align(4);
        putLong(index, v);
        index += 4;
    }

    public void write_ulong(int v) {
        write_long(v);
    }

    public void write_longlong(long v) {
        align(8);
        // The high word goes first, as big-endian order requires.
        putLong(index, (int) (v >>> 32));
        putLong(index + 4, (int) v);
        index += 8;
    }

    public void write_ulonglong(long v) {
        write_longlong(v);
    }

    public void write_float(float v) {
        write_long(Float.floatToIntBits(v));
    }

    public void write_double(double v) {
        write_longlong(Double.doubleToLongBits(v));
    }

    public void write_octet_array(byte[] v, int off, int len) {
        reserve(len);
        System.arraycopy(v, off, buf, index, len);
        index += len;
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_boolean(v[off + i]);
    }

    public void write_short_array(short[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_short(v[off + i]);
    }

    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_long(v[off + i]);
    }

    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_longlong(v[off + i]);
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_float(v[off + i]);
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_double(v[off + i]);
    }

    /** Packed decimal: one digit a nibble, a leading 0 to fill whole octets, and a sign nibble. */
    public void write_fixed(java.math.BigDecimal v, short digits, short scale) {
        // Digits past scale are truncated, not rounded: 1.239 at scale 2 has unscaled value 123,
        // so d is "123".
        String d = v.setScale(scale, java.math.RoundingMode.DOWN).unscaledValue().abs().toString();
        if (d.length() > digits)
            throw new org.omg.CORBA.DATA_CONVERSION("fixed " + v + " has more than " + digits + " digits", 0,
                CompletionStatus.COMPLETED_NO);
        // Pads so that the digits plus the sign make an even number of nibbles: with digits 3,
        // "123" becomes "123C" (octets 0x12, 0x3C); with digits 4 it becomes "00123C". C marks
        // zero or positive, D negative.
        d = "0".repeat(digits - d.length() + (digits % 2 == 0 ? 1 : 0)) + d + (v.signum() < 0 ? 'D' : 'C');
        for (int i = 0; i < d.length(); i += 2)
            write_octet((byte) Integer.parseInt(d.substring(i, i + 2), 16));
    }

    public void write_fixed(java.math.BigDecimal v) {
        // Uses the value's own digit count and scale, with at least one digit, so zero still
        // writes a digit.
        write_fixed(v, (short) Math.max(1, v.unscaledValue().abs().toString().length()), (short) v.scale());
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }
}
