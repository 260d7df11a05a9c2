package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Implementations may keep state between calls, as DuplicateMatchFilter does, so call order and
 * instance reuse matter.
 */
public interface MatchFilterCriterion {

    /**
     * Returns an explanation of the criterion.
     *
     * <p />Implementations are recommended to implement this method such that
     * the normative case is returned when the argument to this method is true and the
     * non-normative case otherwise. <br />
     *
     * Example:<br />
     * 480 ( 0.96) were found to be uniques. 20 ( 0.04) were found to be duplicates.
     *
     * @param isPositive true iff matches positive for the criterion should be considered negative
     * @return an explanation of the criterion.
     */
    String getExplanation(final boolean isPositive);

    /**
     * @param alignment alignment
     * @return true iff the criterion holds for the alignment
     */
    boolean isPositive(final ScatteredLocalAlignment alignment);

}
