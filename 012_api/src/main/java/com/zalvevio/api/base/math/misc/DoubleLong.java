/*
 * A mutable pair of longs ordered by n1 and then by n2, with equality taken from that order.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleLong implements Comparable<DoubleLong> {
    
    public long n1;
    public long n2;
    public DoubleLong(long n1, long n2) {
        this.n1 = n1;
        this.n2 = n2;
    }
    public static DoubleLong with(long n1, long n2)
    {
        return new DoubleLong(n1, n2);
    }
    @Override
    public int compareTo(DoubleLong dl) {
        // Comparisons are used instead of subtraction to keep the sign right; n1 - dl.n1 would
        // also not fit the int result.
        int c = (this.n1<dl.n1 ? -1 : (this.n1 == dl.n1 ? 0 : 1));
        if (c==0) {
            c = (this.n2<dl.n2 ? -1 : (this.n2 == dl.n2 ? 0 : 1));
        }
        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) { return true; }
        if (!(o instanceof DoubleLong)) { return false; }
        return this.compareTo((DoubleLong) o) == 0;
    }

    @Override
    public int hashCode()
    {
        int result = 19;
        // Folds each long's high and low 32 bits together with XOR, the same scheme Long.hashCode
        // uses; for example, 2^32 folds to 1.
        result = 31 * result + ((int)(n1 ^ (n1 >>> 32)));
        result = 31 * result + ((int)(n2 ^ (n2 >>> 32)));
        return result;
    }
    @Override
    public String toString()
    {
        return "[" + n1 + ", " + n2 + "]";
    }
}
