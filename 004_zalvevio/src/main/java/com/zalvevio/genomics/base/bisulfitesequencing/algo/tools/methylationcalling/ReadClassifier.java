/*
 * Decides whether an aligned read is used for calling by applying the multi-hit, duplicate and,
 * for acceptGa, paired-end criteria in that order, recording each outcome in one shared
 * CallCounts. acceptCt tallies at pair level and acceptGa at single-read level, and each method
 * has its own DuplicateMatchFilter instance. Each criterion is counted before its exclude flag is
 * consulted, so the counts reflect what was seen even when the read is then rejected.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter.MatchFilterCriterion;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter.MultiHitMatchFilter;

public class ReadClassifier {
    private final boolean excludeMultiHits;
    private final boolean excludeConvertedReads;
    private final boolean excludeBrokenPairs;
    private final MultiHitMatchFilter multiHitFilter;
    private final DuplicateMatchFilter ctFilter;
    private final DuplicateMatchFilter gaFilter;
    private final PairedEndCriterion pairedEndFilter;
    private final CallCounts counts;

    public ReadClassifier(boolean excludeMultiHits, boolean excludeConvertedReads, boolean excludeBrokenPairs) {
        this.excludeMultiHits = excludeMultiHits;
        this.excludeBrokenPairs = excludeBrokenPairs;
        this.excludeConvertedReads = excludeConvertedReads;
        multiHitFilter = new MultiHitMatchFilter();
        pairedEndFilter = new PairedEndCriterion();
        ctFilter = new DuplicateMatchFilter();
        gaFilter = new DuplicateMatchFilter();
        counts = new CallCounts();
    }

    public CallCounts getCounts() {
        return counts;
    }

    /**
     * A rejection stops the chain, so later categories never see that read. With both exclude
     * flags false, a multi-hit duplicate is counted as non-specific, duplicate and included.
     */
    boolean acceptCt(ScatteredLocalAlignment sla) {
        counts.countTotal();
        if (multiHitFilter.isPositive(sla)) {
            counts.countNonSpecific();
            if (excludeMultiHits) {
                return false;
            }
        }
        if (ctFilter.isPositive(sla)) {
            counts.countDuplicate();
            if (excludeConvertedReads) {
                return false;
            }
        }
        counts.countIncluded();
        return true;
    }

    boolean acceptGa(ScatteredLocalAlignment sla) {
        counts.countTotalSingle();
        if (multiHitFilter.isPositive(sla)) {
            counts.countNonSpecificSingle();
            if (excludeMultiHits) {
                return false;
            }
        }
        if (gaFilter.isPositive(sla)) {
            counts.countDuplicateSingle();
            if (excludeConvertedReads) {
                return false;
            }
        }
        // A positive result here means the read carries a paired-end annotation. Such a read is
        // tallied as a broken pair and is rejected when excludeBrokenPairs is set.
        if (pairedEndFilter.isPositive(sla)) {
            counts.countBrokenPair();
            if (excludeBrokenPairs) {
                return false;
            }
        }
        counts.countIncludedSingle();
        return true;
    }

    /**
     * Only isPositive drives acceptGa; getExplanation supplies the text required by the
     * MatchFilterCriterion contract.
     */
    private static final class PairedEndCriterion implements MatchFilterCriterion {
        @Override
        public String getExplanation(boolean isPositive) {
            if (isPositive) {
                return "were found to originate from intact pairs";
            }
            return "were found to originate from broken pairs";
        }

        @Override
        public boolean isPositive(ScatteredLocalAlignment sla) {
            return PairedEndInfoTools.hasPairedEndAnnotation(sla);
        }
    }

}
