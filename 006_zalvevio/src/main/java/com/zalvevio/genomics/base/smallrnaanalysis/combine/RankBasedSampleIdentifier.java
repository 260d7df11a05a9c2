/*
 * Identifies a sample by an integer rank and displays it as "S" followed by the rank, so rank 3
 * appears as "S3". Ordering, equality and hashing all use only the rank. Comparing with any other
 * SampleIdentifier kind throws InvalidSampleIdentifierComparisonException.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

final class RankBasedSampleIdentifier implements SampleIdentifier {

    private final int rank;

    public RankBasedSampleIdentifier(int rank) {
        this.rank = rank;
    }

    @Override
    public String getForDisplay() {
        return "S" + rank;
    }

    @Override
    public int compareTo(SampleIdentifier o) {
        if (o instanceof RankBasedSampleIdentifier) {
            // Integer.compare gives the sign without subtracting, so extreme ranks cannot
            // overflow.
            return Integer.compare(rank, ((RankBasedSampleIdentifier)o).rank);
        } else {
            throw new InvalidSampleIdentifierComparisonException(
                    "RankBasedSampleIdentifier can only be compared with other RankBasedSampleIdentifiers");
        }
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(rank);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RankBasedSampleIdentifier) {
            RankBasedSampleIdentifier that = (RankBasedSampleIdentifier)obj;
            return this.rank == that.rank;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getForDisplay();
    }

}
