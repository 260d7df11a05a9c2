/*
 * Holds a mutable pair of references of independent types, built only through the two factories
 * because the constructor is private; equality and hashing delegate to the elements and accept
 * null.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleReference<T1, T2> {

    public T1 r1;
    public T2 r2;

    /**
     * Both type arguments are inferred at the call site, so the result can be assigned to any
     * DoubleReference type.
     */
    public static <T1, T2> DoubleReference<T1, T2> withNull() {
        return new DoubleReference<T1, T2>(null, null);
    }

    public static <T1, T2> DoubleReference<T1, T2> with(T1 r1, T2 r2) {
        return new DoubleReference<T1, T2>(r1, r2);
    }

    private DoubleReference(T1 r1, T2 r2) {
        this.r1 = r1;
        this.r2 = r2;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        // The instanceof check ignores type arguments, so pairs declared with different types but
        // holding equal elements compare equal.
        if(!(obj instanceof DoubleReference<?, ?>)) return false;
        DoubleReference<?, ?> dr = (DoubleReference<?, ?>)obj;

		boolean b1 = r1 == null ? dr.r1 == null : r1.equals(dr.r1);
        if(!b1) return false;
        boolean b2 = r2 == null ? dr.r2 == null : r2.equals(dr.r2);
        return b2;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // A null element contributes 0, so withNull() hashes to 31 * 31 * 19 = 18259.
        hc = 31 * hc + (r1 == null ? 0 : r1.hashCode());
        hc = 31 * hc + (r2 == null ? 0 : r2.hashCode());
        return hc;
    }

    @Override
    public String toString() {
        return "[" + r1 + separator + r2 + "]";
    }

    private static final String separator = s1("");

    // Undoes the per-character XOR applied to the stored string.
    private static String s1(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 35; break;
                case 1: k = 1; break;
                case 2: k = 10; break;
                case 3: k = 2; break;
                default: k = 20; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
