/*
 * Holds the char and wchar code sets one side uses natively plus those it can convert, writes and
 * reads them in the code set component format, and picks the pair a connection uses. negotiate is
 * run by the client side against the server's component, and the result is sent in the CODE_SETS
 * service context.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CodeSetMapping;

/** Native and conversion code sets for char and wchar, and their negotiation. */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    /**
     * Index 0 is the char code set, index 1 the wchar code set.
     */
    private final int[] nativeSets;
    /**
     * One conversion list per index, matching nativeSets.
     */
    private final int[][] conversions;

    /** Conversion code sets: UTF-8 and ISO 8859-1 for chars, UTF-16 for wchars. */
    public CodeSetComponentInfo(int charSet, int wcharSet) {
        // The native set is removed from its own conversion list: a char set of ISO 8859-1 leaves
        // only UTF-8, and a wchar set of UTF-16 leaves only UCS-2.
        this(new int[] {charSet, wcharSet}, new int[][] {
            java.util.stream.IntStream.of(CodeSetMapping.UTF_8, CodeSetMapping.ISO_8859_1).filter(c -> c != charSet).toArray(),
            java.util.stream.IntStream.of(CodeSetMapping.UTF_16, CodeSetMapping.UCS_2).filter(c -> c != wcharSet).toArray()});
    }

    private CodeSetComponentInfo(int[] nativeSets, int[][] conversions) {
        this.nativeSets = nativeSets;
        this.conversions = conversions;
    }

    public static CodeSetComponentInfo read(org.omg.CORBA.portable.InputStream in) {
        int[] n = new int[2];
        int[][] c = new int[2][];
        for (int i = 0; i < 2; i++) {
            n[i] = in.read_ulong();
            // Each conversion list is read as a count followed by that many ulong code set ids.
            c[i] = new int[in.read_long()];
            in.read_ulong_array(c[i], 0, c[i].length);
        }
        return new CodeSetComponentInfo(n, c);
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        for (int i = 0; i < 2; i++) {
            out.write_ulong(nativeSets[i]);
            out.write_long(conversions[i].length);
            out.write_ulong_array(conversions[i], 0, conversions[i].length);
        }
    }

    /** Common native set, else client's if server converts it, else server's if client does, else UTF-8/16. */
    public int[] negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo server) {
        // The server component must be this class, or the cast fails.
        CodeSetComponentInfo s = (CodeSetComponentInfo) server;
        int[] used = new int[2];
        for (int i = 0; i < 2; i++) {
            int c = nativeSets[i], n = s.nativeSets[i];
            // Client UTF-8 against a server of ISO 8859-1 that converts UTF-8 gives UTF-8; when
            // neither side converts the other's set, UTF-8 or UTF-16 is the fallback.
            used[i] = c == n || contains(s.conversions[i], c) ? c : contains(conversions[i], n) ? n
                : i == 0 ? CodeSetMapping.UTF_8 : CodeSetMapping.UTF_16;
        }
        // Char set first, then wchar set.
        return used;
    }

    private static boolean contains(int[] a, int v) {
        return java.util.Arrays.stream(a).anyMatch(x -> x == v);
    }
}
