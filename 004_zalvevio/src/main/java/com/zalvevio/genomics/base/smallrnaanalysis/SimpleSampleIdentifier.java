/*
 * Uses the sample name itself as both identifier and label; equality, hashing and ordering all
 * delegate to the name string, so ordering is plain lexicographic String order.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

/**
 * Identifies a sample by name, and compares with sample name as string.
 *
 */
final class SimpleSampleIdentifier implements SampleIdentifier2 {

    /**
     * Mutable and read by hashCode, so changing it after the identifier is used as a hash key
     * breaks lookups; a null name makes compareTo, equals and hashCode throw NullPointerException.
     */
    String sampleName;

    public SimpleSampleIdentifier(String sampleName) {
        this.sampleName = sampleName;
    }

    @Override
    public int compareTo(SampleIdentifier2 sampleIdentifier) {
        if (sampleIdentifier instanceof SimpleSampleIdentifier) {
            return sampleName.compareTo(((SimpleSampleIdentifier)sampleIdentifier).sampleName);
        } else {
            throw new SmallRnaCastException("SimpleSampleIdentifier can only be compared with other SimpleSampleIdentifiers");
        }
    }

    @Override
    public String getLabel() {
        return sampleName;
    }

    @Override
    public int hashCode() {
        return sampleName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SimpleSampleIdentifier) {
            SimpleSampleIdentifier other = (SimpleSampleIdentifier) o;
            return sampleName.equals(other.sampleName);
        } else {
            return false;
        }
    }
}
