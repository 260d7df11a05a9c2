package com.zalvevio.datatypes.bioinformatics.alignment;

/**
 * A block that an alignment must keep aligned: the positions start1..end1 of the first sequence
 * against start2..end2 of the second, both ends included. Blocks sort by start1, then end1, then
 * start2, then end2.
 */
public final class FixPointPair implements Comparable<FixPointPair> {

    public final int start1;
    public final int end1;
    public final int start2;
    public final int end2;

    public FixPointPair(int start1, int end1, int start2, int end2) {
        this.start1 = start1;
        this.end1 = end1;
        this.start2 = start2;
        this.end2 = end2;
    }

    @Override
    public int compareTo(FixPointPair o) {
        if (start1 != o.start1) {
            return Integer.compare(start1, o.start1);
        }
        if (end1 != o.end1) {
            return Integer.compare(end1, o.end1);
        }
        if (start2 != o.start2) {
            return Integer.compare(start2, o.start2);
        }
        return Integer.compare(end2, o.end2);
    }

    /**
     * For debugging.
     */
    @Override
    public String toString() {
        return "(" + start1 + "/" + end1 + ", " + start2 + "/" + end2 + ')';
    }
}
