/*
 * One class serves as the ORB's CodecFactory and as each Codec it makes; the factory itself codes
 * as GIOP 1.2. create_codec returns a new instance that shares the ORB but is fixed to the
 * requested GIOP minor version. Every encode and decode sets that version on its CDR stream before
 * writing or reading. encode and decode carry the TypeCode ahead of the value; the _value forms
 * leave it out, and on decoding the caller supplies it.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;

/** The CodecFactory, and its Codecs: CDR encapsulations of GIOP 1.0 to 1.2. */
public class CodecFactoryImpl extends org.omg.CORBA.LocalObject implements CodecFactory, Codec {
    private final com.ibm.rmi.iiop.ORB orb;
    private final byte minor;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        // The public constructor gives minor 2; an ORB that is not the iiop subclass fails this
        // cast.
        this((com.ibm.rmi.iiop.ORB) orb, (byte) 2);
    }

    private CodecFactoryImpl(com.ibm.rmi.iiop.ORB orb, byte minor) {
        this.orb = orb;
        this.minor = minor;
    }

    public Codec create_codec(Encoding e) throws UnknownEncoding {
        // Only CDR encapsulation at major 1 with minor 0 to 2 passes; 1.3, or any other format,
        // raises UnknownEncoding.
        if (e.format != ENCODING_CDR_ENCAPS.value || e.major_version != 1 || e.minor_version < 0 || e.minor_version > 2)
            throw new UnknownEncoding();
        return new CodecFactoryImpl(orb, e.minor_version);
    }

    public byte[] encode(Any a) {
        return encode(a, true);
    }

    public byte[] encode_value(Any a) {
        return encode(a, false);
    }

    private byte[] encode(Any a, boolean typed) {
        return orb.encapsulate(out -> {
            out.setGIOPMinor(minor);
            if (typed)
                out.write_TypeCode(a.type());
            a.write_value(out);
        });
    }

    public Any decode(byte[] data) throws FormatMismatch {
        return decode_value(data, null);
    }

    /** A null tc: the TypeCode comes first in the data. */
    public Any decode_value(byte[] data, org.omg.CORBA.TypeCode tc) throws FormatMismatch {
        try {
            com.ibm.CORBA.iiop.CDRInputStream in = orb.encapsulationStream(data);
            in.setGIOPMinor(minor);
            return com.ibm.rmi.corba.AnyImpl.read(in, tc != null ? tc : in.read_TypeCode());
        } catch (org.omg.CORBA.SystemException e) {
            throw new FormatMismatch(e.toString());
        }
    }
}
