/*
 * Immutable value key that identifies a fusion break point by chromosome name, gene id, offset on
 * the chromosome and which end of the feature it lies at. All four fields take part in both equals
 * and hashCode. Two keys built from the same values therefore find the same map entry, and keys
 * that differ in any one field are separate entries.
 */
package com.zalvevio.genomics.base.algo.fusion.breakpoint;

import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BreakPointKey {

    private final String chromosome;
    private final String geneId;
    private final int chromosomeOffset;
    private final BreakPointPosition breakPointPosition;

    public BreakPointKey(String chromosome, String geneId, int chromosomeOffset, BreakPointPosition breakPointPosition) {
        this.chromosome = chromosome;
        this.geneId = geneId;
        this.chromosomeOffset = chromosomeOffset;
        this.breakPointPosition = breakPointPosition;
    }

    public String getChromosome() {
        return chromosome;
    }

    public String getGeneId() {
        return geneId;
    }

    public int getChromosomeOffset() {
        return chromosomeOffset;
    }

    public BreakPointPosition getBreakPointPosition() {
        return breakPointPosition;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(chromosome)
                .append(breakPointPosition)
                .append(geneId)
                .append(chromosomeOffset)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any object that is not a BreakPointKey, including null, is unequal.
        if (obj instanceof BreakPointKey) {
            BreakPointKey that = (BreakPointKey) obj;
            return new EqualsBuilder()
                    .append(this.chromosome, that.chromosome)
                    .append(this.breakPointPosition, that.breakPointPosition)
                    .append(this.geneId, that.geneId)
                    .append(this.chromosomeOffset, that.chromosomeOffset)
                    .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Reads as the gene, then the chromosome and offset, then the position's string form in
        // parentheses, for log and debug output.
        return geneId + " at " + chromosome + " " + chromosomeOffset + " (" + breakPointPosition + ")";
    }

}
