package com.zalvevio.genomics.base.algo.pairdist;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools.getMainResidueCount;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools.getMatchEndPosition;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools.getMatchStartPosition;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;

/**
 * Inserts size calculator is responsible for calculating the insert size between two mapped paired sequences.
 */
public final class InsertSizeCalculator {
    /**
     * This is a static utility and is never instantiated.
     */
    private InsertSizeCalculator() { }

    /**
     * Calculate insert size, based on direction, start positions and read length.
     */
    public static int insertSize(CasMatchResult result) {
        int l0 = result.getReadClone(0).getLength();
        int l1 = result.getReadClone(1).getLength();
        MatchInfo m0 = result.getMatchInfo(0);
        MatchInfo m1 = result.getMatchInfo(1);
        // Orientation comes from the read group, not from the individual matches.
        ReadOrientation orientation = result.getReadSource().group.getReadOrientation();
        return insertSizeForReads(orientation, l0, m0, l1, m1);
    }
    /**
     * Calculate insert size, based on direction, start positions and read length. Two sides correspond to the two reads (e.g. l0 = length read 0).
     * @param orientation orientation of the reads.
     */
    public static int insertSizeForReads(
        ReadOrientation orientation,
        int l0, MatchInfo m0,
        int l1, MatchInfo m1
    ) {
        final boolean direction0Reverse = m0.isReversed();
        final boolean direction1Reverse = m1.isReversed();
        // This throws IllegalArgumentException when the reversal flags contradict the orientation.
        final boolean forward = checkOrientation(orientation, direction0Reverse, direction1Reverse);
        if (forward) {
            return insertSizeForward(l0, m0, l1, m1);
        } else {
            // The reads are swapped so that the forward-most read is always passed first.
            return insertSizeForward(l1, m1, l0, m0);
        }
    }
    
    /**
     * Check that the orientation argument is valid with the directions of reversal of the mapping, and determine if the first one is forward orientation on the reference.
     * @return {@code true} if first read is forward on reference, {@code false} if second.
     */
    private static boolean checkOrientation(ReadOrientation orientation, boolean direction0Reverse, boolean direction1Reverse) {
        // FORWARD_FORWARD and REVERSE_REVERSE require equal reversal flags. The other orientations
        // require the flags to differ.
        switch (orientation) {
            case FORWARD_FORWARD:
                if (direction0Reverse != direction1Reverse) {
                    throw passThrough(new IllegalArgumentException("Both reads in a Forward-Forward paired read must be matched in the same direction."));
                }
                return !direction0Reverse;
            case REVERSE_REVERSE:
                if (direction0Reverse != direction1Reverse) {
                    throw passThrough(new IllegalArgumentException("Both reads in a Reverse-Reverse paired read must be matched in the same direction."));
                }
                // When both reads are reversed, read 0 is treated as the first read.
                return direction0Reverse;
            case FORWARD_REVERSE:
            // A pair matched in the same direction with UNKNOWN orientation throws here, just like
            // FORWARD_REVERSE.
            case UNKNOWN://We'll basically try our best to determine the other orientations
                if (direction0Reverse == direction1Reverse) {
                    throw passThrough(new IllegalArgumentException("One read in a Forward-Reverse paired read must be matched forward and the other reverse."));
                }
                return !direction0Reverse;
            case REVERSE_FORWARD:
                if (direction0Reverse == direction1Reverse) {
                    throw passThrough(new IllegalArgumentException("One read in a Reverse-Forward paired read must be matched forward and the other reverse."));
                }
                return direction0Reverse;
            default:
                //Enum type is not known?
                throw new IllegalArgumentException("Unknown read orientation: " + orientation);
        }
    }
    private static int insertSizeForward(
        int l0, MatchInfo m0,
        int l1, MatchInfo m1
    ) {
        // Extends the start back over read bases before the match start. For example, reference
        // position 1000 with match start 3 gives 997.
        int start_forward = m0.getReferencePosition() - getMatchStartPosition(m0.getMatchData(), 0);
        int end_reverse = endOfRead(l1, m1);
        // The +1 makes the size inclusive of both ends. A pair spanning 100..199 gives 100.
        int insertSize = end_reverse - start_forward + 1;
        return insertSize;
    }

    private static int endOfRead(int readLength, MatchInfo info) {
        int matchEnd = getMatchEndPosition(info.getMatchData(), 0);
        // Aligned end plus the read bases after the match end. For example, position 500, residue
        // count 90, read length 100 and match end 95 give 500 + 89 + 5 = 594.
        int endOfRead =
            info.getReferencePosition() + getMainResidueCount(info.getMatchData()) - 1 +
            (readLength - matchEnd);
        return endOfRead;
    }
    //Returns the given exception unchanged
    private static IllegalArgumentException passThrough(IllegalArgumentException e) {
        return e;
    }
}
