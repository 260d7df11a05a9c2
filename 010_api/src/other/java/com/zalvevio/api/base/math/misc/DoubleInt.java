/*
 * Holds a mutable, serializable pair of ints ordered by n1 and then n2; equality goes through
 * compareTo, and the second constructor copies another pair.
 */
package com.zalvevio.api.base.math.misc;

import java.io.Serializable;

public final class DoubleInt implements Comparable<DoubleInt>, Serializable {

    /**
     * A fixed serial version keeps serialized pairs compatible as long as the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = -1739906678585411212L;

    public int n1, n2;

    public DoubleInt(int n1, int n2) {
        this.n1 = n1;
        this.n2 = n2;
    }
    
    /**
     * di must be non-null, or reading its fields throws NullPointerException.
     */
    public DoubleInt(DoubleInt di){
    	this.n1 = di.n1;
    	this.n2 = di.n2;
    }

    public int compareTo(DoubleInt other) {
        // Uses explicit comparisons instead of subtraction, which can overflow: Integer.MIN_VALUE
        // minus 1 wraps to a positive number and would give the wrong order.
        int ic = (n1 < other.n1 ? -1 : (n1 == other.n1 ? 0 : 1));
        if(ic != 0) return ic;
        return (n2 < other.n2 ? -1 : (n2 == other.n2 ? 0 : 1));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof DoubleInt)) return false;
        return compareTo((DoubleInt)obj) == 0;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // Example: (1, 2) hashes to 31 * (31 * 19 + 1) + 2 = 18292.
        hc = 31 * hc + n1;
        hc = 31 * hc + n2;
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
                case 0: k = 120; break;
                case 1: k = 39; break;
                case 2: k = 37; break;
                case 3: k = 40; break;
                default: k = 119; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
    
    /**
    * Public flag; not read by this class.
    */
    public static int guard;
}
