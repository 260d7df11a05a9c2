/*
 * Maps a mouse x coordinate in a sequence view onto nearby restriction cut sites and turns the
 * result into sequence regions. getClosestHits walks the hits of every selected cutter from a
 * RestrictionSiteInfoProviderModel. It uses CutterInfo, with per-strand cut offsets mirrored by
 * getReverseInfo for minus-strand hits, to find each hit's cut span. It records the hit under the
 * pointer and the nearest and farthest hits on each side as HitInfo values gathered in a
 * ClosestHits. getHitRegion and getRegionBetweenClosestHits turn a ClosestHits into either the
 * span of the direct hit or the stretch between its two neighbours. A sequence is handled as
 * circular when it is not linear or when treatAsCircularEvenIfNot is true, and positions then wrap
 * around the origin.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Static tools for the restriction site nodes.
 */
public final class RestrictionSiteNodeTools {

    private RestrictionSiteNodeTools() {
    }

    /**
     * Mirrors cut offsets for a hit on the opposite strand: new plus cuts are pattern length minus
     * the old minus cuts, and the reverse. Example: pattern length 5, plus {8}, minus {7} gives
     * plus {-2}, minus {-3}.
     */
    static CutterInfo getReverseInfo(CutterInfo info) {
        int len = info.cutter.getPattern().length();
        int[] plusCuts = new int[info.minusCuts.length];
        for (int k = 0; k < plusCuts.length; k++) {
            plusCuts[k] = len - info.minusCuts[k];
        }
        int[] minusCuts = new int[info.plusCuts.length];
        for (int k = 0; k < minusCuts.length; k++) {
            minusCuts[k] = len - info.plusCuts[k];
        }
        return new CutterInfo(info.cutter, plusCuts, minusCuts);
    }

    /**
     * Convenience class for more easily dealing with cutter data.
     */
    static class CutterInfo {

        SequenceCutter cutter;
        /**
         * Cut offsets on each strand, added to a hit's position in getClosestHits to get absolute
         * cut positions.
         */
        int[] plusCuts;
        int[] minusCuts;
        /**
         * Derived once in the constructor; minCut and maxCut are the extremes over both strands
         * together.
         */
        int minPlusCut, maxPlusCut, minMinusCut, maxMinusCut, minCut, maxCut;

        /**
         * Both arrays must hold at least one element, since index 0 seeds each minimum and maximum
         * and an empty array throws.
         */
        CutterInfo(SequenceCutter cutter, int[] plusCuts, int[] minusCuts) {
            this.cutter = cutter;
            this.plusCuts = plusCuts;
            this.minusCuts = minusCuts;

            // TODO: why not read the info directly from the sequence cutter???
            minPlusCut = plusCuts[0];
            maxPlusCut = plusCuts[0];
            for (int k = 1; k < plusCuts.length; k++) {
                if (plusCuts[k] < minPlusCut) {
                    minPlusCut = plusCuts[k];
                }
                if (plusCuts[k] > maxPlusCut) {
                    maxPlusCut = plusCuts[k];
                }
            }
            minMinusCut = minusCuts[0];
            maxMinusCut = minusCuts[0];
            for (int k = 1; k < minusCuts.length; k++) {
                if (minusCuts[k] < minMinusCut) {
                    minMinusCut = minusCuts[k];
                }
                if (minusCuts[k] > maxMinusCut) {
                    maxMinusCut = minusCuts[k];
                }
            }

            // Combines the strands, for example plus {3, 5} and minus {1} give minCut 1 and maxCut
            // 5.
            minCut = minPlusCut;
            if (minMinusCut < minCut) {
                minCut = minMinusCut;
            }
            maxCut = maxPlusCut;
            if (maxMinusCut > maxCut) {
                maxCut = maxMinusCut;
            }
        }

        @Override
        public String toString() {
            return "CutterInfo[cutter: " + cutter + ", minCut: " + minCut + ", minPlusCut: " + minPlusCut + ", minMinusCut: " + minMinusCut + ", maxPlusCut: " + maxPlusCut + ", maxMinusCut: " + maxMinusCut + ", maxCut: " + maxCut + "]";
        }
    }

    /**
     * Convenience class for more easily dealing with restriction hit data.
     */
    static class HitInfo {

        SequenceCutter cutter;
        RestrictionHit hit;
        /**
         * Signed: negative for hits left of the mouse, positive to the right, non-negative for
         * direct hits. Infinite values mark sentinels that hold no hit.
         */
        private final double distanceToMouse;
        /**
         * True when the cut span crosses the sequence origin, so that its end lies before its
         * start.
         */
        private final boolean hitWraps;

        HitInfo(SequenceCutter cutter, RestrictionHit hit, double distanceToMouse, boolean hitWraps) {
            this.cutter = cutter;
            this.hit = hit;
            this.distanceToMouse = distanceToMouse;
            this.hitWraps = hitWraps;
        }

        /**
         * Only the cutter, compared by identity, and the hit are compared, so two records of one
         * hit at different distances are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof HitInfo)) {
                return false;
            }

            HitInfo other = (HitInfo) obj;

            return cutter == other.cutter && hit.equals(other.hit);
        }

        /**
         * Uses the same two fields as equals, which keeps equal objects at equal hash codes.
         */
        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + cutter.hashCode();
            result = 31 * result + hit.hashCode();
            return result;
        }

        /**
         * Prints -1 as the position when no hit is set, as in the sentinel values.
         */
        @Override
        public String toString() {
            return "[" + (hit == null ? -1 : hit.getPos()) + ", " + distanceToMouse + "]";
        }
    }

    /**
     * Result of getClosestHits: each HitInfo field is null when nothing was found. A rollOver flag
     * marks a neighbour that was reached by wrapping around the origin of a circular sequence.
     */
    static class ClosestHits {

        HitInfo closestLeft;
        boolean rollOverLeft;
        HitInfo directHit;
        // non-null cutter means that this is set to some hit
        HitInfo closestRight;
        boolean rollOverRight;

        ClosestHits(HitInfo closestLeft, boolean rollOverLeft, HitInfo directHit, HitInfo closestRight, boolean rollOverRight) {
            this.closestLeft = closestLeft;
            this.rollOverLeft = rollOverLeft;
            this.directHit = directHit;
            this.closestRight = closestRight;
            this.rollOverRight = rollOverRight;
        }

        @Override
        public String toString() {
            return "[" + closestLeft + (rollOverLeft ? "(rollover)" : "") + ", " + directHit + ", " + closestRight + (rollOverRight ? "(rollover)" : "") + "]";
        }
    }

    /**
     * Finds the relevant restriction site hits around where the user is pointing
     * with the mouse.
     *
     * @param infoProviderModel some data
     * @param positionProvider to convert between positions and coordinates
     * @param scaleX scale from the position provider
     * @param x the x coordinate where the user if pointing
     * @param directHitTolerance the acceptance is x +-unit around
     * @return the hits, consistent
     */
    static ClosestHits getClosestHits(Sequence sequence, boolean treatAsCircularEvenIfNot, RestrictionSiteInfoProviderModel infoProviderModel, PositionProvider positionProvider, double scaleX, double x, double directHitTolerance) {
        // Wrapping logic below applies unless the sequence is linear and the caller did not force
        // circular handling.
        boolean isLinear = !treatAsCircularEvenIfNot && sequence.isLinear();
        int seqLen = sequence.getLength();

        // One list per cutter, indexed like getCutters() and isCutterSelectedByIndex; without cuts
        // the result holds no hits.
        List<RestrictionHit>[] cuts = infoProviderModel.getCutsForSequence(sequence);
        if (cuts == null) {
            return new ClosestHits(null, false, null, null, false);
        }

        // Sentinels with null cutters keep the comparisons simple. firstHit seeks the most
        // negative distance, meaning the farthest left. closestLeft seeks the largest negative
        // one. lastHit seeks the largest positive one. directHit and closestRight seek the
        // smallest.
        HitInfo firstHit = new HitInfo(null, null, Double.POSITIVE_INFINITY, false);
        HitInfo closestLeft = new HitInfo(null, null, Double.NEGATIVE_INFINITY, false);
        HitInfo directHit = new HitInfo(null, null, Double.POSITIVE_INFINITY, false);
        HitInfo closestRight = new HitInfo(null, null, Double.POSITIVE_INFINITY, false);
        HitInfo lastHit = new HitInfo(null, null, Double.NEGATIVE_INFINITY, false);

        // iterate cutters
        for (int i = 0; i < cuts.length; i++) {
            if (cuts[i] == null) {
                continue;
            }
            if (!infoProviderModel.isCutterSelectedByIndex(i)) {
                continue;
            }
            SequenceCutter cutter = infoProviderModel.getCutters()[i];
            CutterInfo plusCutterInfo = new CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
            // Built once per cutter and shared by all of that cutter's hits, one for each strand.
            CutterInfo minusCutterInfo = getReverseInfo(plusCutterInfo);

            // iterate hits of current cutter
            for (RestrictionHit hit : cuts[i]) {
                CutterInfo cutterInfo;
                if (hit.isOnPosStrand()) {
                    cutterInfo = plusCutterInfo;
                } else {
                    cutterInfo = minusCutterInfo;
                }
                int minCutOffset = cutterInfo.minCut;
                int maxCutOffset = cutterInfo.maxCut;
                // Brings the start into (0, seqLen] with a single adjustment, so offsets are
                // assumed to lie within one sequence length of the hit.
                int minCut = hit.getPos() + minCutOffset;
                if (minCut <= 0) {
                    minCut += seqLen;
                }
                if (minCut > seqLen) {
                    minCut -= seqLen;
                }
                // Brings the end into [0, seqLen) for sums in (-seqLen, 2*seqLen). Example with
                // seqLen 100: a sum of 103 becomes 3, and 40 becomes 140 and then 40 again.
                int maxCut = hit.getPos() + maxCutOffset;
                if (maxCut < seqLen) {
                    maxCut += seqLen;
                }
                if (maxCut >= seqLen) {
                    maxCut -= seqLen;
                }
                // Example with seqLen 100: hit 98, offsets 1 and 5 give minCut 99 and maxCut 3, so
                // the span wraps.
                boolean hitWraps = maxCut < minCut;
                double minCutPos = positionProvider.getCoordinate(minCut, scaleX);
                double maxCutPos = positionProvider.getCoordinate(maxCut, scaleX);
                // Copies for this hit only, since the widening below may move them.
                double seqStartPos = positionProvider.getCoordinate(0, scaleX);
                double seqEndPos = positionProvider.getCoordinate(seqLen, scaleX);
                // sanity checks
                if (hitWraps) {
                    // Spans narrower than twice the tolerance are widened to exactly that width
                    // around their midpoint, so tiny sites stay easy to point at. A wrapping hit
                    // has its two pieces widened separately.
                    if (seqEndPos - minCutPos < 2 * directHitTolerance) {
                        minCutPos = (minCutPos + seqEndPos) / 2;
                        seqEndPos = minCutPos + directHitTolerance;
                        minCutPos = minCutPos - directHitTolerance;
                    }
                    if (maxCutPos - seqStartPos < 2 * directHitTolerance) {
                        maxCutPos = (seqStartPos + maxCutPos) / 2;
                        seqStartPos = maxCutPos - directHitTolerance;
                        maxCutPos = maxCutPos + directHitTolerance;
                    }
                } else {
                    // Example: span 40 to 42 with tolerance 3 is narrower than 6, so it becomes 38
                    // to 44 around midpoint 41.
                    if (maxCutPos - minCutPos < 2 * directHitTolerance) {
                        minCutPos = (minCutPos + maxCutPos) / 2;
                        maxCutPos = minCutPos + directHitTolerance;
                        minCutPos = minCutPos - directHitTolerance;
                    }
                }
                // now decide where it belongs
                if (!hitWraps && minCutPos <= x && x <= maxCutPos) {
                    // inside
                    double distance = Math.abs(x - (minCutPos + maxCutPos) / 2);
                    // Among spans under the pointer, the one whose midpoint is nearest to x wins.
                    if (distance < directHit.distanceToMouse) {
                        // Closer than what we had before
                        directHit = new HitInfo(cutter, hit, distance, hitWraps);
                    }
                } else if (hitWraps && ((seqStartPos <= x && x <= maxCutPos) || (minCutPos <= x && x <= seqEndPos))) {
                    // For a wrapping hit, distance is measured to the midpoint of whichever of its
                    // two pieces is nearer.
                    double distance = Math.min(Math.abs(x - (maxCutPos + seqStartPos) / 2), Math.abs(x - (minCutPos + seqEndPos) / 2));
                    if (distance < directHit.distanceToMouse) {
                        // Closer than what we had before
                        directHit = new HitInfo(cutter, hit, distance, hitWraps);
                    }
                } else {
                    // A wrapping hit that misses x can pass both this test and the right-side
                    // test, since its pieces lie at both ends of the view.
                    if (maxCutPos < x) {
                        // to left
                        double distance = maxCutPos - x;
                        // Distance is negative here, so the smaller value is farther left.
                        if (distance < firstHit.distanceToMouse) {
                            // Further to the left than what we had before
                            firstHit = new HitInfo(cutter, hit, distance, hitWraps);
                        }
                        // The larger, closer to zero, negative distance is the nearer left
                        // neighbour.
                        if (closestLeft.distanceToMouse < distance) {
                            // Closer than what we had before
                            closestLeft = new HitInfo(cutter, hit, distance, hitWraps);
                        }
                    }
                    if (x < minCutPos) {
                        // to right
                        double distance = minCutPos - x;
                        // The largest positive distance is the rightmost hit, kept as the
                        // wrap-around candidate for the left neighbour.
                        if (lastHit.distanceToMouse < distance) {
                            // Further to the right than what we had before
                            lastHit = new HitInfo(cutter, hit, distance, hitWraps);
                        }
                        if (distance < closestRight.distanceToMouse) {
                            // Closer than what we had before
                            closestRight = new HitInfo(cutter, hit, distance, hitWraps);
                        }
                    }
                }
            }
        }

        boolean rollOverLeft = false, rollOverRight = false;
        // On circular sequences a missing neighbour is replaced by the hit at the far end, reached
        // by wrapping around.
        if (!isLinear) {
            // With no hit to the left, the rightmost hit becomes the left neighbour. If there are
            // no hits at all, it stays a sentinel and becomes null below.
            if (closestLeft.cutter == null) {
                closestLeft = lastHit;
                rollOverLeft = true;
            }
            // A wrapping left neighbour also lies across the origin, so the flag is set for it
            // too.
            if (closestLeft.hitWraps) {
                rollOverLeft = true;
            }
            // With no hit to the right, the leftmost hit becomes the right neighbour across the
            // origin.
            if (closestRight.cutter == null) {
                closestRight = firstHit;
                rollOverRight = true;
            }
            // A right neighbour whose own span wraps has the flag cleared again, including one
            // taken from firstHit.
            if (closestRight.hitWraps) {
                rollOverRight = false;
            }
        }

        // Sentinels, recognised by their null cutter, are turned into null fields.
        ClosestHits closestHits = new ClosestHits(closestLeft.cutter == null ? null : closestLeft, rollOverLeft, directHit.cutter == null ? null : directHit, closestRight.cutter == null ? null : closestRight, rollOverRight);

        return closestHits;
    }

    /**
     * Spans the recognition pattern from the hit position over the pattern length, not the cut
     * positions. On circular sequences it is passed through RegionTools.getCircularized with the
     * sequence length.
     */
    static Region getHitRegion(Sequence sequence, boolean treatAsCircularEvenIfNot, HitInfo hitInfo) {
        RestrictionHit hit = hitInfo.hit;
        Region region = new Region(hit.getPos(), hit.getPos() + hitInfo.cutter.getPattern().length(), Region.STRAND_UNDEFINED);
        if (!treatAsCircularEvenIfNot && sequence.isLinear()) {
            return region;
        }
        return RegionTools.getCircularized(region, sequence.getLength());
    }

    static Region getRegionBetweenClosestHits(Sequence sequence, boolean treatAsCircularEvenIfNot, ClosestHits closestHits) {
        Region region = null;
        boolean isLinear = !treatAsCircularEvenIfNot && sequence.isLinear();
        int seqLen = sequence.getLength();
        if (closestHits.directHit != null) {
            // If something's hit directly, show the region of the hit
            HitInfo directHit = closestHits.directHit;
            region = getHitRegion(sequence, treatAsCircularEvenIfNot, directHit);
        } else {
            // Else compute the region between the closest hits
            HitInfo closestLeft = closestHits.closestLeft;
            HitInfo closestRight = closestHits.closestRight;
            // Without a left or right neighbour, the region runs from 0 or up to seqLen
            // respectively.
            int minusStartPos = 0, plusStartPos = 0, minusEndPos = seqLen, plusEndPos = seqLen;
            if (closestLeft != null) {
                if (closestLeft.hit.isOnPosStrand()) {
                    // Start after the left neighbour's rightmost cuts. Example: plus-strand hit at
                    // 10 with max plus 4 and max minus 6 gives plusStart 14 and minusStart 16.
                    plusStartPos = closestLeft.hit.getPos() + closestLeft.cutter.getMaxPlusPosition();
                    minusStartPos = closestLeft.hit.getPos() + closestLeft.cutter.getMaxMinusPosition();
                } else {
                    // For a minus-strand hit, offsets are mirrored through the pattern length as
                    // in getReverseInfo. The minimum minus position therefore gives the
                    // plus-strand start, and the minimum plus position gives the minus-strand
                    // start.
                    plusStartPos = closestLeft.hit.getPos() + closestLeft.cutter.getPattern().length() - closestLeft.cutter.getMinMinusPosition();
                    minusStartPos = closestLeft.hit.getPos() + closestLeft.cutter.getPattern().length() - closestLeft.cutter.getMinPlusPosition();
                }
            }
            if (closestRight != null) {
                if (closestRight.hit.isOnPosStrand()) {
                    // End at the right neighbour's leftmost cuts, so the region lies between the
                    // two sites.
                    plusEndPos = closestRight.hit.getPos() + closestRight.cutter.getMinPlusPosition();
                    minusEndPos = closestRight.hit.getPos() + closestRight.cutter.getMinMinusPosition();
                } else {
                    plusEndPos = closestRight.hit.getPos() + closestRight.cutter.getPattern().length() - closestRight.cutter.getMaxMinusPosition();
                    minusEndPos = closestRight.hit.getPos() + closestRight.cutter.getPattern().length() - closestRight.cutter.getMaxPlusPosition();
                }
            }
            // Linear sequences clamp positions to 0 and seqLen.
            if (isLinear) {
                plusStartPos = Math.max(0, plusStartPos);
                minusStartPos = Math.max(0, minusStartPos);
                plusEndPos = Math.min(seqLen, plusEndPos);
                minusEndPos = Math.min(seqLen, minusEndPos);
            } else {
                if (closestLeft != null || closestRight != null) {
                    // A rolled-over left neighbour lies near the end, so its start moves one
                    // length back before the origin. Example with seqLen 100: start 95 becomes -5
                    // and the region runs from -5 to the right end.
                    if (closestHits.rollOverLeft) {
                        plusStartPos -= seqLen;
                        minusStartPos -= seqLen;
                    } else {
                        // Otherwise, negative positions from mirrored offsets are raised by whole
                        // lengths.
                        plusStartPos = getNonNegativeCongruent(plusStartPos, seqLen);
                        minusStartPos = getNonNegativeCongruent(minusStartPos, seqLen);
                    }
                    if (closestHits.rollOverRight) {
                        plusEndPos += seqLen;
                        minusEndPos += seqLen;
                    } else {
                        plusEndPos = getNonNegativeCongruent(plusEndPos, seqLen);
                        minusEndPos = getNonNegativeCongruent(minusEndPos, seqLen);
                    }
                }
            }
            // The strands share a double-stranded part from maxStart to minEnd, if that range is
            // not empty.
            int maxStart = Math.max(plusStartPos, minusStartPos);
            int minEnd = Math.min(plusEndPos, minusEndPos);
            List<Interval> list = new ArrayList<Interval>();
            // No shared part: each strand's own interval is added when non-empty, and if both are
            // empty the method returns null.
            if (minEnd < maxStart) {
                if (minusStartPos < minusEndPos) {
                    list.add(new SimpleInterval(minusStartPos, minusEndPos, Region.STRAND_MINUS));
                }
                if (plusStartPos < plusEndPos) {
                    list.add(new SimpleInterval(plusStartPos, plusEndPos, Region.STRAND_PLUS));
                }
            } else {
                // At most one strand can start before maxStart, because maxStart equals the other
                // strand's start. Example: plusStart 14, minusStart 16, plusEnd 50, minusEnd 48
                // give plus 14 to 16, undefined 16 to 48, plus 48 to 50.
                if (minusStartPos < maxStart) {
                    list.add(new SimpleInterval(minusStartPos, maxStart, Region.STRAND_MINUS));
                } else if (plusStartPos < maxStart) {
                    list.add(new SimpleInterval(plusStartPos, maxStart, Region.STRAND_PLUS));
                }
                list.add(new SimpleInterval(maxStart, minEnd, Region.STRAND_UNDEFINED));
                if (minusEndPos > minEnd) {
                    list.add(new SimpleInterval(minEnd, minusEndPos, Region.STRAND_MINUS));
                } else if (plusEndPos > minEnd) {
                    list.add(new SimpleInterval(minEnd, plusEndPos, Region.STRAND_PLUS));
                }
            }
            if (list.size() > 0) {
                region = new Region(list);
                // Circular regions may hold negative or past-the-end positions from the roll-over
                // shifts, and they go through getCircularized with seqLen.
                if (!isLinear) {
                    region = RegionTools.getCircularized(region, seqLen);
                }
            }
        }
        return region;
    }

    /**
     * Adds modulo to a negative number until it is non-negative; a non-negative number is returned unchanged
     */
    private static final int getNonNegativeCongruent(int n, int mod) {
        // mod must be positive, or a negative n never leaves the loop. Example: n -7 with mod 5
        // gives -2 and then 3.
        while (n < 0) {
            n += mod;
        }
        return n;
    }
}
