/*
 * A half-open range built only from a VariantCallAccumulator's variant start and end. equals and
 * hashCode use both ends, and toString prints start-end.
 */
package com.zalvevio.genomics.base;

/**
 * Value type that contains the start and end of a range on a genome.
 */
public class Span {
    private final int start;
    private final int end;

    private Span(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * Ends are exclusive, so 0-5 and 5-9 do not overlap while 0-5 and 4-9 do.
     */
    public boolean overlaps(Span other) {
        return this.start < other.end && other.start < this.end;
    }

    public int length() {
        return this.end - this.start;
    }

    public int hashCode() {
        int hash = 19;
        hash = 31 * hash + this.start;
        hash = 31 * hash + this.end;
        return hash;
    }

    public boolean equals(Object o) {
        if (o instanceof Span) {
            Span otherSpan = (Span) o;
            return this.start == otherSpan.start && this.end == otherSpan.end;
        } else {
            return false;
        }
    }

    public String toString() {
        return this.start + "-" + this.end;
    }

    public static Span of(VariantCallAccumulator pileup) {
        return new Span(pileup.getVariantStart(), pileup.getVariantEnd());
    }

    /**
     * Gives the same result as of.
     */
    public static Span fromRegion(VariantCallAccumulator pileup) {
        return of(pileup);
    }
}
