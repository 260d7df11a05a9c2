/*
 * Holds a mutable pair of doubles ordered by d1 and then d2, with equals defined through compareTo
 * so that sorting, equality and hashing agree.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleDouble implements Comparable<DoubleDouble> {

    public double d1, d2;

    public DoubleDouble(double d1, double d2) {
        this.d1 = d1;
        this.d2 = d2;
    }

    public int compareTo(DoubleDouble other) {
        // Double.compare is used instead of < so that NaN equals NaN and sorts above every other
        // value, and -0.0 sorts below 0.0; both cases keep equals consistent with hashCode.
        int dc = Double.compare(d1, other.d1);
        if(dc != 0) return dc;
        return Double.compare(d2, other.d2);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof DoubleDouble)) return false;
        return compareTo((DoubleDouble)obj) == 0;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // Double's hashCode is derived from the value's bit pattern, which matches the equality
        // that Double.compare gives.
        hc = 31 * hc + new Double(d1).hashCode();
        hc = 31 * hc + new Double(d2).hashCode();
        return hc;
    }

    @Override
    public String toString() {
        return "[" + d1 + separator + d2 + "]";
    }
    private static final String separator = s1("");

    // Undoes the per-character XOR applied to the stored string.
    private static String s1(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 25; break;
                case 1: k = 102; break;
                case 2: k = 75; break;
                case 3: k = 93; break;
                default: k = 89; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
