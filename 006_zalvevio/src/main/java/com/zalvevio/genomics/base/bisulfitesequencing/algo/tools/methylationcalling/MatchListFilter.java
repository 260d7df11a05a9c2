/*
 * Decides whether a paired or single match should be profiled by applying filters in a fixed
 * order: multi-hit, then duplicate, then, for single reads only, paired-end annotation. Each
 * outcome is counted in one shared MatchListStatistic. A filter that fires is always counted, but
 * the match is rejected only when the matching ignore flag was set at construction. The first
 * rejection returns at once, so later filters and counters never see that match. The duplicate
 * filters are stateful, so pairs and single reads use separate instances and their remembered
 * positions never mix.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter.MatchFilterCriterion;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter.MultiHitMatchFilter;

public
class
MatchListFilter
{
    /**
     * Criterion that is positive for any match carrying paired-end annotation, as reported by
     * PairedEndInfoTools.
     */
    private static final
    class
    BrokenPairMatchFilterCopy
            implements
            MatchFilterCriterion
    {
        @Override
        public
        String
        getExplanation(
                final
                boolean isInverted
        )
        {
            return
                    isInverted
                            ?
                            "were found to originate from intact pairs"
                            :
                            "were found to originate from broken pairs"
                    ;
        }//getExplanation

        @Override
        public
        boolean
        isPositive(
                final
                ScatteredLocalAlignment
                match
        )
        {
            return
                    PairedEndInfoTools.hasPairedEndAnnotation(match);
        }//isPositive
    }//class

    /** shall we ignore reads aligning to more than one position in the reference? */
    private final
    boolean
    ignoreNonSpecificMatches;

    private final
    MultiHitMatchFilter
    multiHitMatchFilter;

    /** shall we ignore reads aligning to exactly on the same position as a previous read? */
    private final
    boolean
    ignoreDuplicateMatches;

    /**
     * Separate duplicate filters for pairs and single reads; sharing one would let a pair reset or
     * match the position remembered for a read.
     */
    private final
    BisulfiteDuplicateMatchFilter
    duplicateMatchFilterForPairs;

    private final
    BisulfiteDuplicateMatchFilter
    duplicateMatchFilterForReads;

    /** shall we ignore reads matching broken pairs? */
    private final
    boolean
    ignoreBrokenPairs;

    private final
    BrokenPairMatchFilterCopy
    brokenPairMatchFilter;

    /**
     * Accumulates counts for every match passed to either check; getMatchListStatistic returns
     * this same instance, so callers see running totals rather than a snapshot.
     */
    private final
    MatchListStatistic
    matchListStatistic;

    public
    MatchListFilter(
            final
            boolean
            ignoreNonSpecificMatches,
            final
            boolean
            ignoreDuplicateMatches,
            final
            boolean
            ignoreBrokenPairs
    )
    {
        this.ignoreNonSpecificMatches =
                ignoreNonSpecificMatches;

        this.ignoreBrokenPairs =
                ignoreBrokenPairs;

        this.ignoreDuplicateMatches =
                ignoreDuplicateMatches;

        this.multiHitMatchFilter =
                new MultiHitMatchFilter();

        this.brokenPairMatchFilter =
                new BrokenPairMatchFilterCopy();

        this.duplicateMatchFilterForPairs =
                new BisulfiteDuplicateMatchFilter();

        this.duplicateMatchFilterForReads =
                new BisulfiteDuplicateMatchFilter();

        this.matchListStatistic =
                new MatchListStatistic();
    }//MatchListFilter

    public
    MatchListStatistic
    getMatchListStatistic(
    )
    {
        return this.matchListStatistic;
    }//getMatchListStatistic

    boolean
    isGoodPairedMatch(
            final
            ScatteredLocalAlignment
            match
            )
    {
        // Counted as a pair, which also adds two reads to the read totals inside
        // MatchListStatistic.
        this.matchListStatistic.incrementPairsTotal();

        // A non-specific match is counted even when it is not ignored, so with both ignore flags
        // off one pair can appear under both non-specific and duplicate counts.
        if ( this.multiHitMatchFilter.isPositive(match) )
        {
            this.matchListStatistic.incrementPairsNonSpecific();
            if ( this.ignoreNonSpecificMatches )
            {
                return false;
            }//if
        }//if

        // Reached only when the earlier check did not reject the match, so with
        // ignoreNonSpecificMatches set the duplicate filter never records the positions of
        // non-specific pairs.
        if (
                this.duplicateMatchFilterForPairs.isPositive(match)
                )
        {
            this.matchListStatistic.incrementPairsDuplicate();
            if ( this.ignoreDuplicateMatches )
            {
                return false;
            }//if
        }//if

        this.matchListStatistic.incrementPairsProfiled();

        return true;
    }//isGoodPairedMatch


    boolean
    isGoodMatch(
            final
            ScatteredLocalAlignment
            match
            )
    {
        this.matchListStatistic.incrementReadsTotal();

        if ( this.multiHitMatchFilter.isPositive(match) )
        {
            this.matchListStatistic.incrementReadsNonSpecific();
            if ( this.ignoreNonSpecificMatches )
            {
                return false;
            }//if
        }//if

        if (
                this.duplicateMatchFilterForReads.isPositive(match)
                )
        {
            this.matchListStatistic.incrementReadsDuplicate();
            if ( this.ignoreDuplicateMatches )
            {
                return false;
            }//if
        }//if

        // Only single reads go through this check; isGoodPairedMatch has no broken-pair step.
        if ( this.brokenPairMatchFilter.isPositive(match) )
        {
            this.matchListStatistic.incrementReadsFromBrokenPair();
            if ( this.ignoreBrokenPairs )
            {
                return false;
            }//if
        }//if

        // Reached only when no enabled filter rejected the read, so readsProfiled counts the reads
        // actually passed on.
        this.matchListStatistic.incrementReadsProfiled();

        return true;
    }//isGoodMatch
}//class
