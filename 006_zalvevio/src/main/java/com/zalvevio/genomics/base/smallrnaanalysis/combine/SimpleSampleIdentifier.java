/*
 * Identifies a sample by its name and displays it unchanged. Equality and hashing use the name.
 * Ordering uses String.compareTo, which is case-sensitive and goes by UTF-16 char values, so "B"
 * sorts before "a". Comparing with another SampleIdentifier kind throws
 * InvalidSampleIdentifierComparisonException.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

final class SimpleSampleIdentifier implements SampleIdentifier {

    String sampleName;

    public SimpleSampleIdentifier(String sampleName) {
        this.sampleName = sampleName;
    }

    @Override
    public int compareTo(SampleIdentifier o) {
        if (o instanceof SimpleSampleIdentifier) {
            return this.sampleName.compareTo(((SimpleSampleIdentifier)o).sampleName);
        } else {
            throw new InvalidSampleIdentifierComparisonException(
                    "SimpleSampleIdentifier can only be compared with other SimpleSampleIdentifiers");
        }
    }

    @Override
    public String getForDisplay() {
        return sampleName;
    }

    @Override
    public int hashCode() {
        return sampleName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SimpleSampleIdentifier) {
            SimpleSampleIdentifier that = (SimpleSampleIdentifier)obj;
            return this.sampleName.equals(that.sampleName);
        } else {
            return false;
        }
    }

}
