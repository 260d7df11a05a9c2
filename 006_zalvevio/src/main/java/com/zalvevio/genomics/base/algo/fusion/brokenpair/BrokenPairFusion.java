/*
 * Counts the broken read pairs whose two ends fall at the same two locations, and tests whether
 * such a group could support a given fusion. couldBeSameFusionAs tries both ways of matching the
 * fusion's base and unaligned break points to the two ends. For each geometrically possible match
 * it sums the two mRNA distances from BrokenPairFusionDistances and compares the sum to a limit.
 * Each sum it checks is folded into running minimum and maximum accepted or rejected distances, so
 * these statistics accumulate over every call on one instance. The fusion crossing read count is
 * only stored here, through its setter.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.BrokenPairFusionDistances;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;

/**
 * The number of broken pairs whose two ends lie at the two given locations.
 */
public class BrokenPairFusion {

    private final BrokenPairEndKey lhsKey;
    private final BrokenPairEndKey rhsKey;
    private final int count;
    private int fusionCrossingReadCount = 0;

    /**
     * Sentinels chosen so that the first recorded distance always replaces them through Math.min
     * and Math.max. A getter that still returns a sentinel means no distance of that kind was
     * recorded.
     */
    public static final int MIN_DISTANCE_NOT_SET = Integer.MAX_VALUE;
    public static final int MAX_DISTANCE_NOT_SET = Integer.MIN_VALUE;

    private int minAcceptedDistance = MIN_DISTANCE_NOT_SET;
    private int maxAcceptedDistance = MAX_DISTANCE_NOT_SET;
    private int minRejectedDistance = MIN_DISTANCE_NOT_SET;
    private int maxRejectedDistance = MAX_DISTANCE_NOT_SET;

    public BrokenPairFusion(BrokenPairEndKey lhsKey, BrokenPairEndKey rhsKey, int count) {
        this.lhsKey = lhsKey;
        this.rhsKey = rhsKey;
        this.count = count;
    }

    public BrokenPairEndKey getLhsKey() {
        return lhsKey;
    }

    public BrokenPairEndKey getRhsKey() {
        return rhsKey;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns true if at least one assignment passes. maxDistance is inclusive, and a rejected sum
     * is still recorded even when the other assignment is accepted.
     */
    public boolean couldBeSameFusionAs(Fusion fusion, BrokenPairFusionDistances distances, int maxDistance) {
        BreakPoint baseBreakPoint = fusion.getBaseBreakPoint();
        BreakPoint unalignedBreakPoint = fusion.getUnalignedBreakPoint();

        boolean baseAndLhs = couldBeSameBreakPointAs(baseBreakPoint, lhsKey);
        boolean baseAndRhs = couldBeSameBreakPointAs(baseBreakPoint, rhsKey);
        boolean unalignedAndLhs = couldBeSameBreakPointAs(unalignedBreakPoint, lhsKey);
        boolean unalignedAndRhs = couldBeSameBreakPointAs(unalignedBreakPoint, rhsKey);

        // Try both assignments of the two break points to the two pair ends
        final boolean baseAndLhsVsUnalignedAndRhs;
        if (baseAndLhs && unalignedAndRhs) {
            // If the unaligned break point lies between the base break point and the left end,
            // this pairing is refused without measuring any distance.
            if (isBreakPointInBetween(baseBreakPoint, lhsKey, unalignedBreakPoint)) {
                baseAndLhsVsUnalignedAndRhs = false;
            } else {
                int distanceBaseAndLhs = distances.getMrnaDistance(baseBreakPoint, lhsKey);
                // An invalid distance makes the assignment fail without recording anything.
                if (BrokenPairFusionDistances.isValidDistance(distanceBaseAndLhs)) {
                    int distanceUnalignedAndRhs = distances.getMrnaDistance(unalignedBreakPoint, rhsKey);
                    if (BrokenPairFusionDistances.isValidDistance(distanceUnalignedAndRhs)) {
                        // Example: distances 120 and 200 give 320. With maxDistance 500 the
                        // assignment is accepted and 320 is recorded as accepted; with 300 it is
                        // rejected and 320 is recorded as rejected.
                        int distance = distanceBaseAndLhs + distanceUnalignedAndRhs;
                        if (distance <= maxDistance) {
                            baseAndLhsVsUnalignedAndRhs = true;
                            recordAcceptedDistance(distance);
                        } else {
                            baseAndLhsVsUnalignedAndRhs = false;
                            recordRejectedDistance(distance);
                        }
                    } else {
                        baseAndLhsVsUnalignedAndRhs = false;
                    }
                } else {
                    baseAndLhsVsUnalignedAndRhs = false;
                }
            }
        } else {
            baseAndLhsVsUnalignedAndRhs = false;
        }

        final boolean unalignedEndLhsVsBaseAndRhs;
        // Mirror of the first case, with the roles of the base and unaligned break points swapped.
        if (unalignedAndLhs && baseAndRhs) {
            if (isBreakPointInBetween(unalignedBreakPoint, lhsKey, baseBreakPoint)) {
                unalignedEndLhsVsBaseAndRhs = false;
            } else {
                int distanceUnalignedAndLhs = distances.getMrnaDistance(unalignedBreakPoint, lhsKey);
                if (BrokenPairFusionDistances.isValidDistance(distanceUnalignedAndLhs)) {
                    int distanceBaseEndRhs = distances.getMrnaDistance(baseBreakPoint, rhsKey);
                    if (BrokenPairFusionDistances.isValidDistance(distanceBaseEndRhs)) {
                        int distance = distanceUnalignedAndLhs + distanceBaseEndRhs;
                        if (distance <= maxDistance) {
                            unalignedEndLhsVsBaseAndRhs = true;
                            recordAcceptedDistance(distance);
                        } else {
                            unalignedEndLhsVsBaseAndRhs = false;
                            recordRejectedDistance(distance);
                        }
                    } else {
                        unalignedEndLhsVsBaseAndRhs = false;
                    }
                } else {
                    unalignedEndLhsVsBaseAndRhs = false;
                }
            }
        } else {
            unalignedEndLhsVsBaseAndRhs = false;
        }

        return baseAndLhsVsUnalignedAndRhs || unalignedEndLhsVsBaseAndRhs;
    }

    private void recordAcceptedDistance(int distance) {
        minAcceptedDistance = Math.min(minAcceptedDistance, distance);
        maxAcceptedDistance = Math.max(maxAcceptedDistance, distance);
    }

    private void recordRejectedDistance(int distance) {
        minRejectedDistance = Math.min(minRejectedDistance, distance);
        maxRejectedDistance = Math.max(maxRejectedDistance, distance);
    }

    /**
     * A break point matches an end only on the same chromosome name and only on the side the break
     * point faces. A BEGINNING break on the plus strand, or an END break on the minus strand, must
     * lie at or before the end's start; any other combination must lie at or after its end.
     * Example: a plus-strand BEGINNING break at 1000 matches an end spanning 1200-1300 but not one
     * spanning 900-950.
     */
    private static boolean couldBeSameBreakPointAs(BreakPoint bp, BrokenPairEndKey bpeKey) {
        if (!bp.getChromosome().equals(bpeKey.getChromosome().getName())) {
            return false;
        }

        BreakPointPosition bpPosition = bp.getBreakPointPosition();
        Region.Strand strand = bp.getStrand();
        int position = bp.getBreakPoint();

        if ((BreakPointPosition.BEGINNING == bpPosition && Region.Strand.PLUS == strand)
                || (BreakPointPosition.END == bpPosition && Region.Strand.MINUS == strand)) {
            return position <= bpeKey.getStartPosition();
        } else {
            return position >= bpeKey.getEndPosition();
        }
    }

    /**
     * True when otherBp lies, inclusively, between bp and the pair end on the same chromosome. bp
     * counts as before the end when it is at or before the start, and otherwise as after the end.
     * Example: bp at 1000, an end spanning 1200-1300 and otherBp at 1100 give true; otherBp at
     * 1250 gives false.
     */
    private static boolean isBreakPointInBetween(BreakPoint bp, BrokenPairEndKey bpeKey, BreakPoint otherBp) {
        if (!bp.getChromosome().equals(otherBp.getChromosome())) {
            return false;
        }

        int position = bp.getBreakPoint();
        int otherPosition = otherBp.getBreakPoint();

        int startPosition = bpeKey.getStartPosition();
        if (position <= startPosition) {
            return position <= otherPosition && otherPosition <= startPosition;
        } else {
            int endPosition = bpeKey.getEndPosition();
            return endPosition <= otherPosition && otherPosition <= position;
        }
    }

    public void setFusionCrossingReadCount(int fusionCrossingReadCount) {
        this.fusionCrossingReadCount = fusionCrossingReadCount;
    }

    public int getFusionCrossingReadCount() {
        return fusionCrossingReadCount;
    }

    public boolean hasFusionCrossingReads() {
        return fusionCrossingReadCount > 0;
    }

    public int getMinAcceptedDistance() {
        return minAcceptedDistance;
    }

    public int getMaxAcceptedDistance() {
        return maxAcceptedDistance;
    }

    public int getMinRejectedDistance() {
        return minRejectedDistance;
    }

    public int getMaxRejectedDistance() {
        return maxRejectedDistance;
    }

    public String toString() {
        return lhsKey + " vs " + rhsKey + " (" + count + ")";
    }
}
