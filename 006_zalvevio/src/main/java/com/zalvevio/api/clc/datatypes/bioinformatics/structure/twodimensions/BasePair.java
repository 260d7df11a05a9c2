package com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions;

/**
 * A class that just holds together two ints representing indices into a string.
 *
 * Implements Comparable so that pairs can be easily ordered. Note that this
 * only makes sense for base pairs that don't overlap (non-nested as well as nested).
 */
public class BasePair implements Comparable<BasePair> {
    /**
     * The first base in the pair.
     */
    public int p1;
    /**
     * The second base in the pair.
     */
    public int p2;

    public char n1;  // nucleotide in p1

    public char n2;  // nucleotide in p2

    /**
     * A constructor.
     */
    public BasePair(int x, int y,char n1, char n2) {
    	this.n1 = n1;
    	this.n2 = n2;
        // Positions are stored ordered so p1 <= p2. n1 and n2 are stored as given and are not
        // affected by this swap.
        if (x < y) {
            p1 = x;
            p2 = y;
        } else {
            p1=y;
            p2=x;
        }
    }

    public BasePair(int x, int y) {
    	// Pair without nucleotides; both are set to a space.
    	this(x,y,' ',' ');
    }

    /**
     * A short string representation.
     */
    public String toString() {
        return "(" + p1 + "," + p2 + ")";
    }

    /**
     * A test to see if two pairs are equal.
     */
    public boolean equals(BasePair pair) {
        // Compares positions only; nucleotides are ignored.
        if (pair.p1 == p1 && pair.p2 == p2) {
            return true;
        }
        return false;
    }

    /**
     * A less than operator that assures that pairs can be ordered from the left edge.
     *
     * Obviously this will not order nested pairs properly but that is beside the point
     * of this test.
     */

    public boolean lessthan(BasePair pair) {
        // Orders by p1, then p2: (2,9) is less than (2,10) and (3,4).
        if ((p1 < pair.p1) || ((p1 == pair.p1) && (p2 < pair.p2))) {
            return true;
        }
        return false;
    }

    /**
     * A compareto operator for the Comparable interface.
     *
     * Again, since this test is to be sorting from the left edge there is a problem with nested pairs
     * but that problem can be disregarded for now.
     */
    public int compareTo(BasePair pair) {
        // Equal positions give 0. Otherwise a smaller p1 gives -1 and anything else gives 1, so p2
        // never affects the order.
        if (this.equals(pair)) {
            return 0;
        }
        if (p1 < pair.p1) {
            return -1;
        }
        return 1;
    }

    /**
     * Returns the distance of this base pair measured as the indicie distance between the two bases in the base pair.
     */
    public int distance() {
        // Non-negative as long as the constructor's ordering holds, e.g. (3,12) gives 9.
        return p2 - p1;
    }
}
