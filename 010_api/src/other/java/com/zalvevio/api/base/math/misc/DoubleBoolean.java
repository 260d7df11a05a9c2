/*
 * Holds a mutable pair of booleans with value equality, so pairs can be compared or used as hash
 * keys.
 */
package com.zalvevio.api.base.math.misc;

public class DoubleBoolean {

    /**
     * Fields are public and mutable, so changing one while the instance sits in a hash set or map
     * changes its hash code.
     */
    public boolean b1, b2;

    public DoubleBoolean(boolean b1, boolean b2) {
        this.b1 = b1;
        this.b2 = b2;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof DoubleBoolean)) return false;
        DoubleBoolean db = (DoubleBoolean)obj;
        if(b1 != db.b1) return false;
        if(b2 != db.b2) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // Folds both flags in order with the multiplier 31, so (true, false) and (false, true) get
        // different hash codes.
        hc = 31 * hc + Boolean.valueOf(b1).hashCode();
        hc = 31 * hc + Boolean.valueOf(b2).hashCode();
        return hc;
    }

    @Override
    public String toString() {
        return "[" + b1 + separator + b2 + "]";
    }

    /**
     * Builds a new instance on each call, so a caller may change its fields without affecting any
     * other caller.
     */
    public static DoubleBoolean bothTrue() {
        return new DoubleBoolean(true, true);
    }

    private static final String separator = s1("");

    // Undoes the per-character XOR applied to the stored string.
    private static String s1(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 48; break;
                case 1: k = 101; break;
                case 2: k = 127; break;
                case 3: k = 121; break;
                default: k = 4; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
