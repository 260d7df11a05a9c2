/*
 * Builds clonotype matches for segment types that carry no motif position. Each entry point first
 * rejects a motif-bearing segment type and, where one is supplied, any present motif position. It
 * then wraps the read and its alignment in a Match and records it.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;

import java.util.OptionalInt;

public class ClonotypeEntryBuildersWithoutMotifPos extends AbstractClonotypeEntryBuilders<Match> {

    /**
     * Guard called by every entry point, so segment types that should have a motif position are
     * refused here.
     */
    private static void checkSegmentType(SegmentType segmentType) {
        if (segmentType.shouldHaveMotifPos()) {
            throw new IllegalArgumentException("Do not use this class for segments that have motif pos");
        }
    }

    private static void checkMotifPos(OptionalInt segmentMotifPos, SegmentType segmentType) {
        checkMotifPos(segmentMotifPos, "Expected no segment motif pos for type " + segmentType);
    }

    private static void checkMotifPos(OptionalInt motifPos, String errMsgPrefix) {
        if (motifPos.isPresent()) {
            throw new IllegalArgumentException(errMsgPrefix + ". Got " + motifPos.getAsInt());
        }
    }

    /**
     * Never filters a match out: unless the input is rejected with an exception, the answer is
     * always true.
     */
    @Override
    public boolean shouldAddMatch(long readIdx, OptionalInt segmentMotifPos, SegmentType segmentType, int referenceIdentifier, PairwiseAlignmentWithMotifPos alignment) {
        checkSegmentType(segmentType);
        checkMotifPos(segmentMotifPos, segmentType);
        return true;
    }

    /**
     * Only the segment type is checked here; the read index, reference identifier and alignment go
     * straight into a new Match.
     */
    @Override
    protected void recordMatch(long readIdx, SegmentType segmentType, int referenceIdentifier, PairwiseAlignmentWithMotifPos alignment) {
        checkSegmentType(segmentType);
        addMatch(new Match(readIdx, segmentType, referenceIdentifier, alignment));
    }

    /**
     * The motif check reads the position stored on the read's own alignment, not a separately
     * passed value.
     */
    @Override
    public boolean addMatch(ProcessedRead processedRead, SegmentType segmentType) {
        checkSegmentType(segmentType);
        checkMotifPos(processedRead.getAlignment().getMotifPos(), "Expected no read motif pos");
        addMatch(new Match(processedRead, segmentType));
        return true;
    }
}
