/*
 * A mutable pair of strings compared lexicographically: s1 decides and s2 breaks ties. Equality,
 * hashing and ordering are all delegated field by field to the Null helper class.
 */
package com.zalvevio.api.base.math.misc;

import com.zalvevio.api.base.util.Null;

/** Pair of strings */
public final class DoubleString implements Comparable<DoubleString> {
    
    public String s1;
    public String s2;
    public DoubleString(String s1, String s2) {
        this.s1 = s1;
        this.s2 = s2;
    }
    public static DoubleString with(String s1, String s2)
    {
        return new DoubleString(s1, s2);
    }
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) { return true; }
        if (!(obj instanceof DoubleString)) { return false; }
        DoubleString other = (DoubleString) obj;
        return Null.equals(this.s1, other.s1) && Null.equals(this.s2, other.s2);
    }

    @Override
    public int hashCode()
    {
        int result = 19;
        // Each field's hash is mixed with the 19 and 31 multipliers that the other pair classes in
        // this package also use.
        result = 31 * result + Null.hashCode(s1);
        result = 31 * result + Null.hashCode(s2);
        return result;
    }
    @Override
    public String toString()
    {
        return "[" + s1 + ", " + s2 + "]";
    }
    @Override
    public int compareTo(DoubleString other) {
    	int c = Null.compare(s1, other.s1);
    	// s2 is consulted only when the comparison of s1 returns 0.
    	if (c == 0) return Null.compare(s2, other.s2);
    	else return c;
    }
        
}
