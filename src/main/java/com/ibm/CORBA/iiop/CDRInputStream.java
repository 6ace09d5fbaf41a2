/*
 * Decodes CDR data from a byte array between index and end, in big- or little-endian order,
 * aligning each primitive to its size relative to base. Typed reads align, then check bounds, then
 * advance index, so a short or malformed buffer raises MARSHAL rather than an array error.
 * encapsulation() swaps base, end and byte order for a nested encapsulation and restores them
 * afterwards. Value reads record each value's tag position in indirections so that later
 * indirection tags resolve to instances already read. charSet and giopMinor, set by whoever owns
 * the stream, decide how char and wchar data are decoded.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CodeSetMapping;

import java.io.Serializable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/** CDR input in either byte order. */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    protected final com.ibm.rmi.iiop.ORB orb;
    /**
     * Shared with the caller, not copied; reads never write into it.
     */
    protected final byte[] buf;
    protected int index;
    /**
     * Exclusive limit, start + size: for start 12 and size 100, the readable octets are 12 to 111.
     */
    protected int end;
    /** Alignment is counted from here: the message or encapsulation start. */
    protected int base;
    /**
     * Byte order of multi-octet reads, true meaning little-endian; consumeEndian changes it, and
     * encapsulation saves and restores it.
     */
    protected boolean little;
    private final boolean throwEndOfStream;
    /**
     * Code set for char and string, starting at the ORB default until setCodeSets supplies a
     * negotiated one.
     */
    protected int charSet;
    /**
     * GIOP minor version, 2 unless setGIOPMinor says otherwise; it picks the wchar and wstring
     * layouts and triggers the GIOP 1.0 wchar check.
     */
    protected byte giopMinor = 2;
    /**
     * Stream position of each value's tag, mapped to the value read there; looked up when an
     * indirection tag appears.
     */
    public final java.util.Map<Integer, Object> indirections = new java.util.HashMap<>();
    /**
     * Tag position of the value being made, read by read_value(Serializable) so that a factory's
     * instance is registered before its state is read.
     */
    private int valueStart;

    /** Past the end, read() gives -1 unless throwEndOfStream; typed reads raise MARSHAL. */
    public CDRInputStream(com.ibm.rmi.iiop.ORB orb, byte[] buf, int base, int start, int size, boolean little,
                          boolean throwEndOfStream) {
        this.orb = orb;
        this.buf = buf;
        this.base = base;
        this.index = start;
        this.end = start + size;
        this.little = little;
        this.throwEndOfStream = throwEndOfStream;
        charSet = orb.getCharEncoding();
    }

    public void setCodeSets(int charSet, int wcharSet) {
        // Only the char code set is kept; wchar data is decoded according to the GIOP minor, as
        // read_wchar shows.
        this.charSet = charSet;
    }

    public void setGIOPMinor(byte minor) {
        giopMinor = minor;
    }

    public void consumeEndian() {
        // Reads the byte-order octet: nonzero switches to little-endian and zero to big-endian for
        // all later reads.
        little = read_boolean();
    }

    public int getPosition() {
        return index;
    }

    public void setPosition(int position) {
        // No bounds check here; the next typed read checks against end.
        index = position;
    }

    public int available() {
        return end - index;
    }

    /** In the encapsulation's own byte order and alignment. */
    public <T> T encapsulation(java.util.function.Supplier<T> body) {
        // The ulong length is read and checked against what remains before any state changes.
        int len = read_long();
        check(len);
        int oldBase = base, oldEnd = end, encEnd = index + len;
        boolean oldLittle = little;
        // Alignment inside the encapsulation counts from its first octet, the byte-order octet, so
        // a long right after it gets three padding octets.
        base = index;
        end = encEnd;
        try {
            consumeEndian();
            return body.get();
        } finally {
            base = oldBase;
            end = oldEnd;
            little = oldLittle;
            index = encEnd;
        }
    }

    public final void align(int n) {
        // Pads to the next multiple of n counted from base: with base 0 and index 5, align(4) adds
        // (4 - 5 % 4) % 4 = 3, giving 8; an index already aligned gets 0 because of the outer % n.
        index += (n - (index - base) % n) % n;
    }

    private void check(int n) {
        // Rejects negative counts, such as a corrupt length, as well as reads that would pass end;
        // nothing is consumed on failure.
        if (n < 0 || index + n > end)
            throw new MARSHAL("read of " + n + " octets past the end of the stream", 0, CompletionStatus.COMPLETED_NO);
    }

    public int read() {
        if (index >= end && !throwEndOfStream)
            return -1;
        // The & 0xff returns octets as 0 to 255, so -1 stays distinct as the end-of-stream result.
        return read_octet() & 0xff;
    }

    public byte read_octet() {
        check(1);
        return buf[index++];
    }

    public boolean read_boolean() {
        return read_octet() != 0;
    }

    public short read_short() {
        align(2);
        check(2);
        int a = buf[index++] & 0xff, b = buf[index++] & 0xff;
        // For bytes 0x34 then 0x12, little-endian gives 0x1234 and big-endian gives 0x3412.
        return (short) (little ? b << 8 | a : a << 8 | b);
    }

    public short read_ushort() {
        return read_short();
    }

    public int read_long() {
        align(4);
        check(4);
        int v = 0;
        for (int i = 0; i < 4; i++)
            v |= (buf[index + i] & 0xff) << (little ? 8 * i : 24 - 8 * i);
        index += 4;
        return v;
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        align(8);
        check(8);
        // Each half is read in the current order, and in little-endian the first word is the low
        // half; the & 0xffffffffL masks keep the halves from sign-extending. The inner aligns to 4
        // are already met after align(8).
        long a = read_long() & 0xffffffffL, b = read_long() & 0xffffffffL;
        return little ? b << 32 | a : a << 32 | b;
    }

    public long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    public char read_char() {
        // Decodes exactly one octet with the char code set.
        return new String(new byte[] {read_octet()}, CodeSetMapping.charset(charSet)).charAt(0);
    }

    /** GIOP 1.2: octet count, UTF-16, big-endian unless a byte-order mark says otherwise. */
    public char read_wchar() {
        checkWChar();
        // Before GIOP 1.2 a wchar is a single code unit, sent as a short in the stream's byte
        // order.
        if (giopMinor < 2)
            return (char) read_short();
        // GIOP 1.2 sends a length octet and then that many octets: 02 00 41 decodes to 'A'.
        byte[] b = new byte[read_octet() & 0xff];
        read_octet_array(b, 0, b.length);
        return wide(b).charAt(0);
    }

    private String wide(byte[] b) {
        return new String(b, java.nio.charset.StandardCharsets.UTF_16);
    }

    public String read_string() {
        int len = read_long();
        check(len);
        if (len == 0)
            throw new MARSHAL("string without its terminating null", 0, CompletionStatus.COMPLETED_NO);
        // The length counts the terminating null: "abc" arrives as 4 then a b c 0, so len - 1
        // octets are decoded and index moves past the null as well.
        String s = new String(buf, index, len - 1, CodeSetMapping.charset(charSet));
        index += len;
        return s;
    }

    private void checkWChar() {
        // GIOP 1.0 wchars are accepted only when the ORB allows receiving them.
        if (giopMinor == 0 && !orb.allowReceivingGiop10Wchars())
            throw new MARSHAL("wchar is not allowed in GIOP 1.0", 0, CompletionStatus.COMPLETED_NO);
    }

    public String read_wstring() {
        checkWChar();
        int len = read_long();
        // Before 1.2 the length counts code units plus a terminating 0: length 3 means two chars
        // and a 0 short that is read and dropped, and length 0 reads nothing.
        if (giopMinor < 2) {
            char[] c = new char[Math.max(0, len - 1)];
            for (int i = 0; i < c.length; i++)
                c[i] = (char) read_short();
            if (len > 0)
                read_short();
            return new String(c);
        }
        // In GIOP 1.2 the length is an octet count with no terminator, and the octets are decoded
        // as UTF-16.
        check(len);
        byte[] b = new byte[len];
        read_octet_array(b, 0, len);
        return wide(b);
    }

    public void read_octet_array(byte[] v, int off, int len) {
        // Bounds are checked before copying, so a short buffer raises MARSHAL and leaves index
        // unchanged.
        check(len);
        System.arraycopy(buf, index, v, off, len);
        index += len;
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        // Elements are read one at a time, so each one aligns and is checked on its own.
        for (int i = 0; i < len; i++)
            v[off + i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_wchar();
    }

    public void read_short_array(short[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_long();
    }

    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            v[off + i] = read_double();
    }

    /** Packed decimal to the sign nibble; scale 0, as the TypeCode has it. */
    public java.math.BigDecimal read_fixed() {
        StringBuilder d = new StringBuilder();
        // Two digits per octet, high nibble first; the low nibble of the last octet is the sign,
        // 0xd for negative and any other value above 9 for positive. Octets 0x12 0x3d read as
        // -123.
        while (true) {
            int b = read_octet() & 0xff;
            d.append((char) ('0' + (b >> 4)));
            if ((b & 0xf) > 9)
                return new java.math.BigDecimal(new java.math.BigInteger((b & 0xf) == 0xd ? "-" + d : d.toString()));
            d.append((char) ('0' + (b & 0xf)));
        }
    }

    public java.math.BigDecimal read_fixed(short digits, short scale) {
        // Applies the scale to the digits read: -123 with scale 2 gives -1.23.
        return read_fixed().movePointLeft(scale);
    }

    public org.omg.CORBA.TypeCode read_TypeCode() {
        return TypeCodeImpl.read(this);
    }

    public org.omg.CORBA.Any read_any() {
        return com.ibm.rmi.corba.AnyImpl.read(this, read_TypeCode());
    }

    public org.omg.CORBA.Object read_Object() {
        // Reads the IOR, and the ORB turns it into a reference.
        return orb.IORToObject(new com.ibm.rmi.IOR(orb, this));
    }

    /** clz needs a no-argument constructor. */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object obj = read_Object();
        // Returns the object unchanged when it is null, already of the requested class, or when
        // the class is not an ObjectImpl stub type.
        if (obj == null || clz.isInstance(obj) || !org.omg.CORBA.portable.ObjectImpl.class.isAssignableFrom(clz))
            return obj;
        try {
            // Makes a stub of the requested class and gives it the delegate of the reference just
            // read, so both reach the same object; reflection failures become MARSHAL.
            org.omg.CORBA.portable.ObjectImpl stub = (org.omg.CORBA.portable.ObjectImpl) clz.getDeclaredConstructor().newInstance();
            stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
            return stub;
        } catch (ReflectiveOperationException e) {
            throw new MARSHAL(clz.getName() + ": " + e, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public java.lang.Object read_abstract_interface() {
        // The leading boolean picks the form, as write_abstract_interface writes it: true for an
        // object reference, false for a value.
        return read_boolean() ? read_Object() : read_value();
    }

    public java.lang.Object read_abstract_interface(Class clz) {
        return read_boolean() ? read_Object(clz) : read_value(clz);
    }

    public Serializable read_value() {
        // The ORB's value factory for the repository id builds the value from this stream.
        return readValue(id -> orb.lookup_value_factory(id).read_value(this));
    }

    public Serializable read_value(String repositoryId) {
        return read_value();
    }

    public Serializable read_value(Class clz) {
        return read_value();
    }

    public Serializable read_value(org.omg.CORBA.portable.BoxedValueHelper helper) {
        // After the header, the boxed value helper reads the state.
        return readValue(id -> helper.read_value(this));
    }

    /** The state of a value a factory made, read by the factory's read_value. */
    public Serializable read_value(Serializable value) {
        // Registers the value at the current tag position before reading its state, so an
        // indirection back to it from inside that state resolves. It must be called before any
        // nested value is read, because a nested readValue overwrites valueStart.
        indirections.put(valueStart, value);
        ((org.omg.CORBA.portable.StreamableValue) value)._read(this);
        return value;
    }

    private Serializable readValue(java.util.function.Function<String, Serializable> make) {
        int tag = read_long();
        // Position of the tag itself, after read_long's alignment; the writer records the same
        // position.
        int at = index - 4;
        // Tag 0 stands for a null value.
        if (tag == 0)
            return null;
        if (tag == CDROutputStream.INDIRECTION) {
            int offset = read_long();
            // The offset is relative to the offset field itself: with the tag at 40 and the offset
            // -28 at 44, index is then 48 and the target is 48 - 4 - 28 = 16.
            Serializable v = (Serializable) indirections.get(index - 4 + offset);
            if (v == null)
                throw new MARSHAL("bad value indirection " + offset, 0, CompletionStatus.COMPLETED_NO);
            return v;
        }
        // Only value tags that carry a single repository id are accepted.
        if ((tag & 0xffffff00) != CDROutputStream.VALUE_TAG || (tag & 6) != CDROutputStream.REPID_SINGLE)
            throw new MARSHAL("unsupported value tag " + Integer.toHexString(tag), 0, CompletionStatus.COMPLETED_NO);
        // Bit 0 marks a codebase string ahead of the id; it is read and dropped.
        if ((tag & 1) != 0)
            read_string();
        String id = read_string();
        // Set just before the factory runs; see read_value(Serializable).
        valueStart = at;
        Serializable v = make.apply(id);
        // Registered again after construction, which also covers values made without
        // read_value(Serializable).
        indirections.put(at, v);
        return v;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }
}
