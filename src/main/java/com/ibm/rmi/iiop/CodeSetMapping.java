/*
 * Translates between Java encoding names and OSF code set ids through one table searched linearly
 * in both directions, and picks a Charset for a code set id.
 */
package com.ibm.rmi.iiop;

/** Maps Java encoding names to OSF code set ids and back. */
public final class CodeSetMapping {
    public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UCS_2 = 0x00010100, UTF_16 = 0x00010109;

    private static final Object[][] MAP = {
        {ISO_8859_1, "ISO8859_1"}, {0x00010002, "ISO8859_2"}, {0x00010003, "ISO8859_3"}, {0x00010004, "ISO8859_4"},
        {0x00010005, "ISO8859_5"}, {0x00010006, "ISO8859_6"}, {0x00010007, "ISO8859_7"}, {0x00010008, "ISO8859_8"},
        {0x00010009, "ISO8859_9"}, {0x0001000f, "ISO8859_15"}, {0x00010020, "ASCII"}, {UCS_2, "UCS2"},
        {UTF_16, "UTF16"}, {UTF_8, "UTF8"}, {0x100204e4, "Cp1252"}
    };

    private CodeSetMapping() {
    }

    /** 0 when not known. */
    public static int mapFromJavaEncoding(String encoding) {
        // Dashes, underscores and case are ignored, so UTF-8, utf_8 and UTF8 all match the UTF8
        // entry.
        String name = encoding.replace("-", "").replace("_", "");
        for (Object[] m : MAP)
            if (((String) m[1]).replace("-", "").replace("_", "").equalsIgnoreCase(name))
                return (Integer) m[0];
        // Otherwise the Charset's canonical name is tried, e.g. latin1 becomes ISO-8859-1 and
        // matches ISO8859_1; recursion stops once the name is already canonical, and unknown or
        // illegal names give 0.
        try {
            String canonical = java.nio.charset.Charset.forName(encoding).name();
            return canonical.equalsIgnoreCase(encoding) ? 0 : mapFromJavaEncoding(canonical);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** null when not known. */
    public static String mapToJavaEncoding(int codeSet) {
        // The first entry with the id wins.
        for (Object[] m : MAP)
            if ((Integer) m[0] == codeSet)
                return (String) m[1];
        return null;
    }

    public static java.nio.charset.Charset charset(int codeSet) {
        switch (codeSet) {
            // Both two-octet code sets decode as big-endian UTF-16.
            case UCS_2: case UTF_16: return java.nio.charset.StandardCharsets.UTF_16BE;
            default:
                String name = mapToJavaEncoding(codeSet);
                // Unknown ids fall back to ISO 8859-1 rather than failing.
                return name == null ? java.nio.charset.StandardCharsets.ISO_8859_1 : java.nio.charset.Charset.forName(name);
        }
    }
}
