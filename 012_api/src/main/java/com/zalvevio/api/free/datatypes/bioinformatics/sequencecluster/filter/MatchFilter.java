/*
 * Wraps a MatchFilterCriterion so its verdict can be inverted and each positive verdict is
 * counted. Callers pass matches through isPositive, which XORs the criterion's answer with the
 * inversion flag and increments the counter on a positive result. getExplanation then reports that
 * count against a total supplied by the caller.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Decorates MatchFilterCriterion with inversion and keeping track of positives
 */
public final class MatchFilter {

    private final MatchFilterCriterion filterCriterion;

    private final boolean isInverted;

    private long positivesCounter;

    public MatchFilter(MatchFilterCriterion filterCriterion) {
        this(filterCriterion, false);
    }

    public MatchFilter(MatchFilterCriterion filterCriterion, boolean isInverted) {
        this.filterCriterion = filterCriterion;
        this.isInverted = isInverted;
        positivesCounter = 0;
    }

    public boolean isInverted() {
        return isInverted;
    }

    public long getPositivesCount() {
        return positivesCounter;
    }

    /**
     * The fraction is positives divided by the given total, e.g. 25 of 100 gives 0.25; a total
     * below 1 prints NaN rather than dividing by zero.
     */
    public String getExplanation(long totalMatchCount) {
        return String.format("%s (%5.2f) %s",
                StringTools.getCountString(positivesCounter, "match"),
                totalMatchCount < 1 ? Double.NaN : (double) positivesCounter / totalMatchCount,
                filterCriterion.getExplanation(isInverted));
    }

    public boolean isPositive(ScatteredLocalAlignment match) {
        final boolean isPositive = filterCriterion.isPositive(match) ^ isInverted;
        if (isPositive) positivesCounter++;
        return isPositive;
    }
}
