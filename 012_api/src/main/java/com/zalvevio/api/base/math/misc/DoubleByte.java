/*
 * A mutable pair of signed bytes ordered lexicographically: b1 decides the order, and b2 breaks
 * ties.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleByte implements Comparable<DoubleByte> {
    
    public byte b1;
    public byte b2;
    public DoubleByte(byte b1, byte b2) {
        this.b1 = b1;
        this.b2 = b2;
    }
    public static DoubleByte with(byte b1, byte b2)
    {
        return new DoubleByte(b1, b2);
    }

    public DoubleByte(DoubleByte d) { b1 = d.b1; b2 = d.b2; }
    
    
    @Override
    public int compareTo(DoubleByte di) {
        // Bytes compare as signed values, so -1 sorts before 0 and 127 is the largest value.
        int c = (this.b1<di.b1 ? -1 : (this.b1 == di.b1 ? 0 : 1));
        if (c==0) {
            c = (this.b2<di.b2 ? -1 : (this.b2 == di.b2 ? 0 : 1));
        }
        return c;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) { return true; }
        if (!(o instanceof DoubleByte)) { return false; }
        // Equality is defined through compareTo, so it always agrees with the ordering.
        return this.compareTo((DoubleByte) o) == 0;
    }

    @Override
    public int hashCode()
    {
        int result = 19;
        // The widening cast keeps the sign, so a b1 of -1 contributes -1 rather than 255.
        result = 31 * result + (int)b1;
        result = 31 * result + (int)b2;
        return result;
    }

    @Override
    public String toString()
    {
        return "[" + b1 + ", " + b2 + "]";
    }
    
    
}
