package com.zalvevio.genomics.base.smallrnaanalysis.combine;

/**
 * Thrown by sub-classes of {@link SampleIdentifier} when objects of multiple sub-classes are being compared;
 * this should not happen in normal use.
 */
public class InvalidSampleIdentifierComparisonException extends ClassCastException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, as ClassCastException is what Comparable.compareTo may throw for incomparable
     * types.
     */
    public InvalidSampleIdentifierComparisonException(String message) {
        super(message);
    }

}
