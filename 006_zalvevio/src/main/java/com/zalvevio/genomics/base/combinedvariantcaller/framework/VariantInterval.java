package com.zalvevio.genomics.base.combinedvariantcaller.framework;

public class VariantInterval {

    private final int start;
    private final int end;

    private VariantInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    private VariantInterval(RegionStats stats){
        this.start = stats.getAltStart();
        this.end = stats.getAltEnd();
    }

    /**
     * Start of interval, inclusive
     *
     * @return the start of the interval
     */
    public int getStart() {
        return start;
    }

    /**
     * End of interval, exclusive
     *
     * @return the end of the interval
     */
    public int getEnd() {
        return end;
    }

    /**
     * @param that other interval
     * @return true if the other interval overlap with this one
     */
    public boolean overlaps(VariantInterval that) {
        // Half-open test: 2-5 and 5-8 only touch, so they do not overlap.
        return this.start < that.end && that.start < this.end;
    }

    public int getLength(){
        // Zero for an empty interval, since end is exclusive.
        return end-start;
    }

    /**
     * Uses the same fields as equals, so equal intervals hash alike.
     */
    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + start;
        result = 31 * result + end;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VariantInterval) {
            VariantInterval that = (VariantInterval) obj;
            return this.start == that.start && this.end == that.end;
        }
        return false;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }

    /**
     * The interval for an allele is the extent of its alterations (i.e. mutated region).
     * 
     * @param stats the allele
     * @return an interval in between the start position and end position of the allele, and including alterations
     */
    public static VariantInterval forAllele(RegionStats stats){
        // Same as byAlterationExtent: the interval is getAltStart() to getAltEnd() of the stats.
        return byAlterationExtent(stats);
    }
    
    public static VariantInterval byAlterationExtent(RegionStats stats){
    	return new VariantInterval(stats.getAltStart(), stats.getAltEnd());
    }
}
