/*
 * Holds a mutable pair of longs ordered by n1 and then n2, with equals consistent with both
 * compareTo and hashCode.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleLong implements Comparable<DoubleLong> {

    public long n1, n2;

    public DoubleLong(long n1, long n2) {
        this.n1 = n1;
        this.n2 = n2;
    }

    public int compareTo(DoubleLong other) {
        // Explicit comparisons avoid the overflow that a subtraction would hit, and they keep the
        // result an int even though the fields are long.
        int dl = (n1 < other.n1 ? -1 : (n1 == other.n1 ? 0 : 1));
        if(dl != 0) return dl;
        return (n2 < other.n2 ? -1 : (n2 == other.n2 ? 0 : 1));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof DoubleLong)) return false;
        return compareTo((DoubleLong)obj) == 0;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // Folds each long to an int by XORing its high 32 bits onto its low ones, the same fold
        // Long.hashCode uses; for example n1 = 1L << 32 contributes 1.
        hc = 31 * hc + (int)(n1 ^ (n1 >>> 32));
        hc = 31 * hc + (int)(n2 ^ (n2 >>> 32));
        return hc;
    }

    @Override
    public String toString() {
        return "[" + n1 + separator + n2 + "]";
    }

    private static final String separator = s1("");

    // Undoes the per-character XOR applied to the stored string.
    private static String s1(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 115; break;
                case 1: k = 115; break;
                case 2: k = 29; break;
                case 3: k = 22; break;
                default: k = 111; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
