/*
 * Wraps an integer rank as a sample identifier whose label is "S" followed by the rank; equality,
 * hashing and ordering all use the rank alone, so two instances with the same rank are
 * interchangeable as map keys.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

final class RankBasedSampleIdentifier implements SampleIdentifier2 {
    private final int rank;

    public RankBasedSampleIdentifier(int rank) {
        this.rank = rank;
    }

    @Override
    public String getLabel() {
        return "S" + rank;
    }

    @Override
    public int compareTo(SampleIdentifier2 sampleIdentifier) {
        // Only identifiers of this same kind can be ordered; comparing with any other
        // SampleIdentifier2 throws SmallRnaCastException instead of returning a value.
        if (sampleIdentifier instanceof RankBasedSampleIdentifier) {
            return Integer.compare(rank, ((RankBasedSampleIdentifier)sampleIdentifier).rank);
        } else {
            throw new SmallRnaCastException("RankBasedSampleIdentifier can only be compared with other RankBasedSampleIdentifiers");
        }
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(rank);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RankBasedSampleIdentifier) {
            RankBasedSampleIdentifier other = (RankBasedSampleIdentifier) o;
            return rank == other.rank;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }


}
