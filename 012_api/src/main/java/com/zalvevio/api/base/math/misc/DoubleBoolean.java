/*
 * A mutable pair of booleans with public fields. Equals and hashCode both read the two fields, so
 * changing a field after construction changes its equality and hash.
 */
package com.zalvevio.api.base.math.misc;

public class DoubleBoolean {
    public boolean b1;
    public boolean b2;
    public DoubleBoolean(boolean b1, boolean b2) {
        this.b1 = b1;
        this.b2 = b2;
    }
    public static DoubleBoolean with(boolean b1, boolean b2)
    {
        return new DoubleBoolean(b1, b2);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) { return true; }
        if (!(o instanceof DoubleBoolean)) { return false; }
        DoubleBoolean other = (DoubleBoolean) o;
        return this.b1 == other.b1 && this.b2 == other.b2;
    }
    @Override
    public int hashCode()
    {
        int result = 19;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the four combinations of
        // values hash to distinct results.
        result = 31 * result + Boolean.hashCode(b1);
        result = 31 * result + Boolean.hashCode(b2);
        return result;
    }
    @Override
    public String toString()
    {
        return "[" + b1 + ", " + b2 + "]";
    }

    //
    // factory functions
    //

    public static DoubleBoolean bothTrue() { return new DoubleBoolean(true, true); }
    public static DoubleBoolean bothFalse() { return new DoubleBoolean(false, false); }


}
