/*
 * Immutable key for one end of a broken read pair: the chromosome plus the start and end of the
 * read's span. That span includes the unaligned bases at both ends, as computed by
 * BrokenPairFusionFinder.createBrokenPairEndKey. Equality and hash use all three fields, so ends
 * with identical spans on the same chromosome count as one location.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BrokenPairEndKey {

    private final Chromosome chromosome;
    private final int startPosition;
    private final int endPosition;

    public BrokenPairEndKey(Chromosome chromosome, int startPosition, int endPosition) {
        this.chromosome = chromosome;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public Chromosome getChromosome() {
        return chromosome;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys hash alike.
        return new HashCodeBuilder()
                .append(chromosome)
                .append(startPosition)
                .append(endPosition)
                .toHashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof BrokenPairEndKey) {
            BrokenPairEndKey that = (BrokenPairEndKey) obj;
            return new EqualsBuilder()
                    .append(this.chromosome, that.chromosome)
                    .append(this.startPosition, that.startPosition)
                    .append(this.endPosition, that.endPosition)
                    .isEquals();
        } else {
            return false;
        }
    }

    public String toString() {
        // Prints like "chr1: 4990-5089"; the chromosome must be non-null here.
        String s = chromosome.getName() + ": " + startPosition + "-" + endPosition;
        return s;
    }

}
