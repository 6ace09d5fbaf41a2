/*
 * Encodes CDR big-endian into the buffer of EncoderOutputStream, mirroring CDRInputStream's
 * layouts for strings, wide data, abstract interfaces and values. charSet, wcharSet and giopMinor
 * start from the ORB and may be replaced by the connection's negotiated code sets and the
 * message's GIOP minor; they need to be set before any char data is written. Every value goes
 * through valueHeader, which writes a null tag, an indirection to an instance already written, or
 * a tag and id that the state then follows.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CodeSetMapping;

import java.io.Serializable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/** CDR output; chars in the ORB's or the connection's code sets. */
public class CDROutputStream extends com.ibm.rmi.iiop.EncoderOutputStream {
    /**
     * Shared with CDRInputStream: VALUE_TAG with REPID_SINGLE marks a value carrying one
     * repository id, and INDIRECTION (-1) marks a back reference.
     */
    public static final int VALUE_TAG = 0x7fffff00, REPID_SINGLE = 2, INDIRECTION = 0xffffffff;

    /**
     * wcharSet is passed on by create_input_stream; the wchar encoding here follows giopMinor.
     */
    protected int charSet, wcharSet;
    protected byte giopMinor = 2;
    /**
     * Maps each value instance to the position of its tag; the map goes by identity, so an equal
     * but distinct instance is written in full again.
     */
    public final java.util.Map<Object, Integer> indirections = new java.util.IdentityHashMap<>();

    public CDROutputStream(com.ibm.rmi.iiop.ORB orb, int size, int growBy) {
        super(orb, size, growBy);
        charSet = orb.getCharEncoding();
        wcharSet = orb.getWCharEncoding();
    }

    public void setCodeSets(int charSet, int wcharSet) {
        this.charSet = charSet;
        this.wcharSet = wcharSet;
    }

    public void setGIOPMinor(byte minor) {
        giopMinor = minor;
    }

    /** This stream writes big-endian. */
    public void putEndian() {
        // A false octet means big-endian, as consumeEndian reads it.
        write_boolean(false);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // Reads back the bytes written so far with the same code sets and GIOP minor, so chars
        // decode the way they were encoded.
        CDRInputStream in = orb.newInputStream(toByteArray(), index, false, 0, index);
        in.setCodeSets(charSet, wcharSet);
        in.setGIOPMinor(giopMinor);
        return in;
    }

    public void write_char(char c) {
        byte[] b = String.valueOf(c).getBytes(CodeSetMapping.charset(charSet));
        // Each char must encode to exactly one octet in the char code set; a char that needs two,
        // as in a multibyte set, raises DATA_CONVERSION.
        if (b.length != 1)
            throw new org.omg.CORBA.DATA_CONVERSION("char " + c + " needs " + b.length + " octets", 0, CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    public void write_char_array(char[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_char(v[off + i]);
    }

    /** GIOP 1.2: an octet count and the octets; before: a ushort. */
    public void write_wchar(char c) {
        checkWChar();
        if (giopMinor < 2) {
            write_short((short) c);
        } else {
            // GIOP 1.2 sends 2 and then the code unit big-endian with no byte-order mark: 'A'
            // becomes 02 00 41, which read_wchar decodes.
            write_octet((byte) 2);
            write_octet((byte) (c >>> 8));
            write_octet((byte) c);
        }
    }

    public void write_wchar_array(char[] v, int off, int len) {
        for (int i = 0; i < len; i++)
            write_wchar(v[off + i]);
    }

    private void checkWChar() {
        // Sending wchars in GIOP 1.0 depends on the ORB allowing it.
        if (giopMinor == 0 && !orb.allowSendingGiop10Wchars())
            throw new MARSHAL("wchar is not allowed in GIOP 1.0", 0, CompletionStatus.COMPLETED_NO);
    }

    public void write_string(String s) {
        if (s == null)
            throw new MARSHAL("null string", 0, CompletionStatus.COMPLETED_NO);
        byte[] b = s.getBytes(CodeSetMapping.charset(charSet));
        // The length includes the null: "abc" is written as 4, a b c 0.
        write_long(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    /** GIOP 1.2 counts octets, no terminator; before: ushorts with a 0 last. */
    public void write_wstring(String s) {
        if (s == null)
            throw new MARSHAL("null wstring", 0, CompletionStatus.COMPLETED_NO);
        checkWChar();
        if (giopMinor < 2) {
            // The count includes the terminating 0 short: "hi" is written as 3, 'h', 'i', 0.
            write_long(s.length() + 1);
            for (int i = 0; i < s.length(); i++)
                write_short((short) s.charAt(i));
            write_short((short) 0);
        } else {
            // GIOP 1.2 counts octets with no terminator: "hi" is written as 4, then 00 68 00 69.
            write_long(s.length() * 2);
            for (int i = 0; i < s.length(); i++) {
                write_octet((byte) (s.charAt(i) >>> 8));
                write_octet((byte) s.charAt(i));
            }
        }
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode tc) {
        // Converts any TypeCode to TypeCodeImpl, whose write does the encoding.
        TypeCodeImpl.convert(tc).write(this);
    }

    public void write_any(org.omg.CORBA.Any any) {
        // The TypeCode goes first, because read_any reads it before the value.
        write_TypeCode(any.type());
        any.write_value(this);
    }

    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null)
            com.ibm.rmi.IOR.NULL.write(this);
        else
            ((com.ibm.rmi.IOR) orb.objectToIOR(obj)).write(this);
    }

    public void write_abstract_interface(java.lang.Object obj) {
        boolean isObject = obj instanceof org.omg.CORBA.Object;
        write_boolean(isObject);
        if (isObject)
            write_Object((org.omg.CORBA.Object) obj);
        else
            write_value((Serializable) obj);
    }

    /** A StreamableValue: its first truncatable id, then its state. */
    public void write_value(Serializable value) {
        // A null value passes through and gets a null tag; anything else must be a
        // StreamableValue.
        if (!(value instanceof org.omg.CORBA.portable.StreamableValue) && value != null)
            throw new MARSHAL(value.getClass().getName() + " is not a StreamableValue", 0, CompletionStatus.COMPLETED_NO);
        org.omg.CORBA.portable.StreamableValue v = (org.omg.CORBA.portable.StreamableValue) value;
        // The state follows only when valueHeader wrote a new header.
        if (valueHeader(value, v == null ? null : v._truncatable_ids()[0]))
            v._write(this);
    }

    public void write_value(Serializable value, String repositoryId) {
        write_value(value);
    }

    public void write_value(Serializable value, Class clz) {
        write_value(value);
    }

    public void write_value(Serializable value, org.omg.CORBA.portable.BoxedValueHelper helper) {
        if (valueHeader(value, helper.get_id()))
            helper.write_value(this, value);
    }

    /** The null tag, an indirection to the same value, or value tag and id. */
    private boolean valueHeader(Serializable value, String repositoryId) {
        if (value == null) {
            write_long(0);
            return false;
        }
        // A value seen before gets INDIRECTION and then the distance from the offset field back to
        // its tag: a tag at 16 and an offset field at 44 give -28.
        Integer at = indirections.get(value);
        if (at != null) {
            write_long(INDIRECTION);
            write_long(at - index);
            return false;
        }
        // Aligns first so the recorded index is where the tag lands, which matches the reader's
        // tag position.
        align(4);
        // Recorded before the state is written, so a reference back to this value from inside its
        // own state becomes an indirection.
        indirections.put(value, index);
        write_long(VALUE_TAG | REPID_SINGLE);
        write_string(repositoryId);
        return true;
    }
}
