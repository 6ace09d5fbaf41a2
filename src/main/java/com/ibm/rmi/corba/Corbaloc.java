/*
 * Parses a corbaloc URL once, at construction, into either an initial-reference name or a list of
 * addresses plus an object key. resolve turns that result into an object reference. Malformed text
 * fails as BAD_PARAM.
 */
package com.ibm.rmi.corba;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.ibm.CORBA.iiop.*;

import java.util.*;

import org.omg.CORBA.*;

/**
 * corbaloc:iiop:[1.x@]host[:port][,...]/key (port 2809 by default; one profile an address) or
 * corbaloc:rir:/name; the key is %-escaped.
 */
public class Corbaloc implements ObjectURL {
    private final List<IIOPAddrImpl> addresses;
    private final boolean rir;
    private final String key;

    public Corbaloc(String url) {
        // Drops the scheme: "corbaloc:iiop:h:2809/K" gives body "iiop:h:2809/K", addresses
        // "iiop:h:2809" and key "K".
        String body = url.substring(url.indexOf(':') + 1);
        int slash = body.indexOf('/');
        if (slash < 0)
            throw bad("malformed object URL: " + url);
        String addrs = body.substring(0, slash);
        rir = addrs.equalsIgnoreCase("rir:");
        String k = decode(body.substring(slash + 1), url);
        key = rir && k.isEmpty() ? "NameService" : k;
        // Limit -1 keeps empty entries, so "a,,b" yields three addresses.
        addresses = rir ? List.of() : Arrays.stream(addrs.split(",", -1)).map(IIOPAddrImpl::new).toList();
    }

    static BAD_PARAM bad(String why) {
        return new BAD_PARAM(why, 1330446347, CompletionStatus.COMPLETED_NO);
    }

    /** RFC 2396 escapes: %xx stands for the octet xx. */
    static String decode(String s, String url) {
        var b = new java.io.ByteArrayOutputStream();
        try {
            // At a '%' the next two characters are parsed as hex and i moves past them: in "a%2Fb"
            // i goes from 1 to 3, then on to 'b'. A short or non-hex escape throws and becomes
            // BAD_PARAM.
            for (int i = 0; i < s.length(); i++)
                b.write(s.charAt(i) != '%' ? s.charAt(i) : Integer.parseInt(s.substring(i + 1, (i += 2) + 1), 16));
        } catch (RuntimeException e) {
            throw bad("malformed object URL: " + url);
        }
        return b.toString(ISO_8859_1);
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir) {
            try {
                return orb.resolve_initial_references(key);
            } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
                throw bad("no initial reference " + key);
            }
        }
        var o = (com.ibm.rmi.iiop.ORB) orb;
        var k = new ObjectKey(key.getBytes(ISO_8859_1));
        // Every address gets its own profile with the same key; the IOR's type id is empty.
        return o.IORToObject(new com.ibm.rmi.IOR(o, "", addresses.stream()
            .map(a -> Profile.make(o, new Profile(a.getHost(), a.getPort(), a.getMinor()), k, new ArrayList<>())).toArray(Profile[]::new)));
    }
}
