/*
 * Finds, for a screen coordinate along a sequence view, the restriction cuts that contain it or
 * lie nearest to its left and right, and turns the result into a selectable region.
 * findNearestCuts picks a linear or a circular search. Both walk every shown cutter's hits, map
 * each site to screen coordinates through the PositionProvider at the given zoom, and keep the
 * best candidates as CutCandidate objects gathered into NearestCuts. getRegion converts a
 * NearestCuts into a Region: either the containing hit's pattern span via getHitRegion, or the
 * stretch between the two neighbouring cuts with stranded overhangs.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceCutterInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions for managing cut sites
 *
 */
final class CutSiteUtil
{
    static NearestCuts findNearestCuts(
        final Sequence sequence,
        final boolean circularDNAView,
        final SequenceCutterInfoProvider infoProvider,
        final PositionProvider posProvider, final double zoom,
        final double pos, final double cutSiteWidth)
    {
        // The circular search is used when the caller asks for a circular view or when the
        // sequence itself is not linear; only that search wraps a missing neighbour around the
        // origin.
        boolean isDNA = circularDNAView || !sequence.isLinear();
        if (isDNA) {
            return findNearestCutsForCircularDNA(sequence,
                                                 infoProvider, posProvider, zoom,
                                                 pos, cutSiteWidth);
        } else {
            return findNearestCutsForLinearDNA(sequence,
                                               infoProvider, posProvider, zoom,
                                               pos, cutSiteWidth);
        }
    }

    private static NearestCuts findNearestCutsForLinearDNA(
        final Sequence sequence,
        final SequenceCutterInfoProvider infoProvider,
        final PositionProvider posProvider, final double zoom,
        final double pos, final double cutSiteWidth)
    {
        final int len = sequence.getLength();

        // A null hit array means no cuts are known, so every cut in the result is null.
        final List<RestrictionHit>[] hitsArray = infoProvider.getCuts(sequence);
        if (hitsArray == null) {
            return new NearestCuts(null, false, null, null, false);
        }

        // Sentinels with no cutter start each search. Left distances are negative (site end minus
        // position), so nearestLeftCut keeps the largest value and starts at negative infinity,
        // while leftEdge keeps the smallest, the farthest left. Right distances are positive, so
        // nearestRightCut keeps the smallest and rightEdge the largest, the farthest right. A
        // sentinel that survives is reported as null.
        CutCandidate nearestLeftCut = new CutCandidate(null, null,
            Double.NEGATIVE_INFINITY, false);
        CutCandidate leftEdge = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate nearestContainingCut = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate nearestRightCut = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate rightEdge = new CutCandidate(null, null,
            Double.NEGATIVE_INFINITY, false);

        // Index v links the hit list, shouldShow and the cutters array, so all three must stay
        // aligned; null lists and hidden cutters are skipped.
        for (int v = 0; v < hitsArray.length; v++) {
            if (hitsArray[v] == null) {
                continue;
            }
            if (!infoProvider.shouldShow(v)) {
                continue;
            }

            SequenceCutter sc = infoProvider.getCutters()[v];
            CutterInfo simpleCI = new CutterInfo(sc, sc.getCutsOnPlusStrand(),
                                                 sc.getCutsOnMinusStrand());
            // A minus-strand hit reads the cutter's offsets mirrored, so both variants are built
            // once per cutter and the right one is picked per hit.
            CutterInfo mirroredCI = CutSiteUtil.mirrorCuts(simpleCI);

            for (RestrictionHit hit : hitsArray[v]) {
                CutterInfo ci = hit.isOnPosStrand() ? simpleCI : mirroredCI;
                int minCut = ci.minCut;
                int maxCut = ci.maxCut;
                // wrap the cut positions into the sequence range
                int minSitePos = hit.getPos() + minCut;
                // Example with length 100, a hit at 98, minCut 1 and maxCut 5: the min end 99
                // stays. The max end 103 is not below 100, so it drops to 3, and 3 < 99 marks the
                // site as rolling over the origin.
                if (minSitePos <= 0) {
                    minSitePos += len;
                }
                if (minSitePos > len) {
                    minSitePos -= len;
                }
                int maxSitePos = hit.getPos() + maxCut;
                if (maxSitePos < len) {
                    maxSitePos += len;
                }
                if (maxSitePos >= len) {
                    maxSitePos -= len;
                }
                boolean rollover = maxSitePos < minSitePos;
                double minHitCoord = posProvider.getCoordinate(minSitePos,
                    zoom);
                double maxHitCoord = posProvider.getCoordinate(maxSitePos,
                    zoom);
                // The sequence's own start and end coordinates bound the two pieces of a site that
                // rolls over the origin.
                double zeroPos = posProvider.getCoordinate(0, zoom);
                double endPos = posProvider.getCoordinate(len, zoom);
                // Sites narrower than twice cutSiteWidth are widened symmetrically around their
                // middle so they stay easy to hit. For a rolled-over site, each piece is widened
                // against the sequence end it touches. Example: ends at 100 and 102 with width 3
                // become 98 and 104.
                if (rollover) {
                    if (endPos - minHitCoord < 2 * cutSiteWidth) {
                        double mid = (minHitCoord + endPos) / 2;
                        endPos = mid + cutSiteWidth;
                        minHitCoord = mid - cutSiteWidth;
                    }
                    if (maxHitCoord - zeroPos < 2 * cutSiteWidth) {
                        double mid = (zeroPos + maxHitCoord) / 2;
                        zeroPos = mid - cutSiteWidth;
                        maxHitCoord = mid + cutSiteWidth;
                    }
                } else {
                    if (maxHitCoord - minHitCoord < 2 * cutSiteWidth) {
                        double mid = (minHitCoord + maxHitCoord) / 2;
                        minHitCoord = mid - cutSiteWidth;
                        maxHitCoord = mid + cutSiteWidth;
                    }
                }
                // A position inside a site makes the site a containing candidate. It is scored by
                // the distance to the site's middle, so the most central site wins where widened
                // sites overlap.
                if (!rollover && minHitCoord <= pos && pos <= maxHitCoord) {
                    double dist = Math.abs(pos - ((minHitCoord +
                                                   maxHitCoord) / 2));
                    if (dist < nearestContainingCut.distance) {
                        nearestContainingCut = new CutCandidate(sc, hit, dist,
                            rollover);
                    }
                } else if (rollover && ((zeroPos <= pos && pos <= maxHitCoord)
                                        || (minHitCoord <= pos && pos <= endPos))) {
                    // A rolled-over site has two pieces; its score is the distance to the middle
                    // of the nearer piece.
                    double dist1 = Math.abs(pos - ((maxHitCoord + zeroPos) / 2));
                    double dist2 = Math.abs(pos - ((minHitCoord + endPos) / 2));
                    double minDist = Math.min(dist1, dist2);
                    if (minDist < nearestContainingCut.distance) {
                        nearestContainingCut = new CutCandidate(sc,
                            hit, minDist, rollover);
                    }
                } else {
                    // A left site is measured from its right end and a right site from its left
                    // end, so the gap between site edge and position decides the neighbour.
                    if (maxHitCoord < pos) {
                        double dist = maxHitCoord - pos;
                        if (dist < leftEdge.distance) {
                            leftEdge = new CutCandidate(sc, hit, dist,
                                                        rollover);
                        }
                        if (nearestLeftCut.distance < dist) {
                            nearestLeftCut = new CutCandidate(sc, hit,
                                dist, rollover);
                        }
                    }
                    if (pos < minHitCoord) {
                        double dist = minHitCoord - pos;
                        if (rightEdge.distance < dist) {
                            rightEdge = new CutCandidate(sc, hit, dist,
                                rollover);
                        }
                        if (dist < nearestRightCut.distance) {
                            nearestRightCut = new CutCandidate(sc, hit,
                                dist, rollover);
                        }
                    }
                }
            }
        }

        // a linear sequence never rolls over
        return new NearestCuts(
            nearestLeftCut.cutter == null ? null : nearestLeftCut,
            false,
            nearestContainingCut.cutter == null ? null : nearestContainingCut,
            nearestRightCut.cutter == null ? null : nearestRightCut,
            false);
    }

    /**
     * Runs the same search as the linear variant, then uses the outermost cuts found on each side
     * to wrap around the origin when one side has no cut.
     */
    private static NearestCuts findNearestCutsForCircularDNA(
        final Sequence sequence,
        final SequenceCutterInfoProvider infoProvider,
        final PositionProvider posProvider, final double zoom,
        final double pos, final double cutSiteWidth)
    {
        final int len = sequence.getLength();

        final List<RestrictionHit>[] hitsArray = infoProvider.getCuts(sequence);
        if (hitsArray == null) {
            return new NearestCuts(null, false, null, null, false);
        }

        CutCandidate nearestLeftCut = new CutCandidate(null, null,
            Double.NEGATIVE_INFINITY, false);
        CutCandidate leftEdge = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate nearestContainingCut = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate nearestRightCut = new CutCandidate(null, null,
            Double.POSITIVE_INFINITY, false);
        CutCandidate rightEdge = new CutCandidate(null, null,
            Double.NEGATIVE_INFINITY, false);

        for (int v = 0; v < hitsArray.length; v++) {
            if (hitsArray[v] == null) {
                continue;
            }
            if (!infoProvider.shouldShow(v)) {
                continue;
            }

            SequenceCutter sc = infoProvider.getCutters()[v];
            CutterInfo simpleCI = new CutterInfo(sc, sc.getCutsOnPlusStrand(),
                                                 sc.getCutsOnMinusStrand());
            CutterInfo mirroredCI = CutSiteUtil.mirrorCuts(simpleCI);

            for (RestrictionHit hit : hitsArray[v]) {
                CutterInfo ci = hit.isOnPosStrand() ? simpleCI : mirroredCI;
                int minCut = ci.minCut;
                int maxCut = ci.maxCut;
                // wrap the cut positions into the sequence range
                int minSitePos = hit.getPos() + minCut;
                if (minSitePos <= 0) {
                    minSitePos += len;
                }
                if (minSitePos > len) {
                    minSitePos -= len;
                }
                int maxSitePos = hit.getPos() + maxCut;
                if (maxSitePos < len) {
                    maxSitePos += len;
                }
                if (maxSitePos >= len) {
                    maxSitePos -= len;
                }
                boolean rollover = maxSitePos < minSitePos;
                double minHitCoord = posProvider.getCoordinate(minSitePos,
                    zoom);
                double maxHitCoord = posProvider.getCoordinate(maxSitePos,
                    zoom);
                double zeroPos = posProvider.getCoordinate(0, zoom);
                double endPos = posProvider.getCoordinate(len, zoom);
                if (rollover) {
                    if (endPos - minHitCoord < 2 * cutSiteWidth) {
                        double mid = (minHitCoord + endPos) / 2;
                        endPos = mid + cutSiteWidth;
                        minHitCoord = mid - cutSiteWidth;
                    }
                    if (maxHitCoord - zeroPos < 2 * cutSiteWidth) {
                        double mid = (zeroPos + maxHitCoord) / 2;
                        zeroPos = mid - cutSiteWidth;
                        maxHitCoord = mid + cutSiteWidth;
                    }
                } else {
                    if (maxHitCoord - minHitCoord < 2 * cutSiteWidth) {
                        double mid = (minHitCoord + maxHitCoord) / 2;
                        minHitCoord = mid - cutSiteWidth;
                        maxHitCoord = mid + cutSiteWidth;
                    }
                }
                if (!rollover && minHitCoord <= pos && pos <= maxHitCoord) {
                    double dist = Math.abs(pos - ((minHitCoord +
                                                   maxHitCoord) / 2));
                    if (dist < nearestContainingCut.distance) {
                        nearestContainingCut = new CutCandidate(sc, hit, dist,
                            rollover);
                    }
                } else if (rollover && ((zeroPos <= pos && pos <= maxHitCoord)
                                        || (minHitCoord <= pos && pos <= endPos))) {
                    double dist1 = Math.abs(pos - ((maxHitCoord + zeroPos) / 2));
                    double dist2 = Math.abs(pos - ((minHitCoord + endPos) / 2));
                    double minDist = Math.min(dist1, dist2);
                    if (minDist < nearestContainingCut.distance) {
                        nearestContainingCut = new CutCandidate(sc,
                            hit, minDist, rollover);
                    }
                } else {
                    if (maxHitCoord < pos) {
                        double dist = maxHitCoord - pos;
                        if (dist < leftEdge.distance) {
                            leftEdge = new CutCandidate(sc, hit, dist,
                                                        rollover);
                        }
                        if (nearestLeftCut.distance < dist) {
                            nearestLeftCut = new CutCandidate(sc, hit,
                                dist, rollover);
                        }
                    }
                    if (pos < minHitCoord) {
                        double dist = minHitCoord - pos;
                        if (rightEdge.distance < dist) {
                            rightEdge = new CutCandidate(sc, hit, dist,
                                rollover);
                        }
                        if (dist < nearestRightCut.distance) {
                            nearestRightCut = new CutCandidate(sc, hit,
                                dist, rollover);
                        }
                    }
                }
            }
        }

        // with no cut on one side, wrap around to the outermost cut on the
        // other side
        boolean leftRollover = false;
        boolean rightRollover = false;
        // With no cut to the left, the cut farthest to the right stands in as the left neighbour
        // across the origin. If no site lies to the right either, the sentinel stays and the
        // result's left cut is null.
        if (nearestLeftCut.cutter == null) {
            nearestLeftCut = rightEdge;
            leftRollover = true;
        }
        // A chosen left cut whose own site rolls over the origin also counts as a left rollover
        // for getRegion.
        if (nearestLeftCut.wrapsOrigin) {
            leftRollover = true;
        }
        // A missing right neighbour likewise falls back to the farthest-left cut.
        if (nearestRightCut.cutter == null) {
            nearestRightCut = leftEdge;
            rightRollover = true;
        }
        if (nearestRightCut.wrapsOrigin) {
            rightRollover = false;
        }

        return new NearestCuts(
            nearestLeftCut.cutter == null ? null : nearestLeftCut,
            leftRollover,
            nearestContainingCut.cutter == null ? null : nearestContainingCut,
            nearestRightCut.cutter == null ? null : nearestRightCut,
            rightRollover);
    }

    /**
     * Builds the region to select from a NearestCuts: the containing hit's span if there is one,
     * otherwise the stretch between the left and right cuts with per-strand ends. Returns null
     * when no interval is formed.
     */
    static Region getRegion(final Sequence sequence,
                            final boolean circularDNAView,
                            NearestCuts nearest)
    {
        Region region = null;
        final boolean isDNA = circularDNAView || !sequence.isLinear();
        final int len = sequence.getLength();
        if (nearest.containingCut != null) {
            region = getHitRegion(sequence, circularDNAView,
                                  nearest.containingCut);
        } else {
            CutCandidate nearestLeftCut = nearest.leftCut;
            CutCandidate nearestRightCut = nearest.rightCut;

            // The Reg1 values mark where the left cut ends on the plus (fw) and minus (rev)
            // strands, and the Reg2 values where the right cut begins. The defaults of 0 and len
            // leave a side without a cut open to the sequence end.
            int fwReg1End = 0;
            int revReg1Start = 0;
            int fwReg2Start = len;
            int revReg2End = len;
            if (nearestLeftCut != null) {
                // For a plus-strand hit, the cutter's positions add straight to the hit position.
                // For a minus-strand hit, they are counted back from the end of the pattern and
                // the strands swap, as in mirrorCuts.
                if (nearestLeftCut.hit.isOnPosStrand()) {
                    fwReg1End = nearestLeftCut.hit.getPos() +
                        nearestLeftCut.cutter.getMaxPlusPosition();
                    revReg1Start = nearestLeftCut.hit.getPos() +
                        nearestLeftCut.cutter.getMaxMinusPosition();
                } else {
                    fwReg1End = nearestLeftCut.hit.getPos() +
                        nearestLeftCut.cutter.getPattern().length() -
                        nearestLeftCut.cutter.getMinMinusPosition();
                    revReg1Start = nearestLeftCut.hit.getPos() +
                        nearestLeftCut.cutter.getPattern().length() -
                        nearestLeftCut.cutter.getMinPlusPosition();
                }
            }
            if (nearestRightCut != null) {
                if (nearestRightCut.hit.isOnPosStrand()) {
                    fwReg2Start = nearestRightCut.hit.getPos() +
                        nearestRightCut.cutter.getMinPlusPosition();
                    revReg2End = nearestRightCut.hit.getPos() +
                        nearestRightCut.cutter.getMinMinusPosition();
                } else {
                    fwReg2Start = nearestRightCut.hit.getPos() +
                        nearestRightCut.cutter.getPattern().length() -
                        nearestRightCut.cutter.getMaxMinusPosition();
                    revReg2End = nearestRightCut.hit.getPos() +
                        nearestRightCut.cutter.getPattern().length() -
                        nearestRightCut.cutter.getMaxPlusPosition();
                }
            }
            // Linear sequences clamp the ends into 0..len, so cut offsets reaching past an end
            // cannot leave the sequence.
            if (!isDNA) {
                fwReg1End = Math.max(0, fwReg1End);
                revReg1Start = Math.max(0, revReg1Start);
                fwReg2Start = Math.min(len, fwReg2Start);
                revReg2End = Math.min(len, revReg2End);
            } else if ((nearestLeftCut != null) || (nearestRightCut != null)) {
                // A left cut reached across the origin sits at the far right, so its ends move
                // down one length to lie before the right cut, for example from 95 to -5 with
                // length 100. Otherwise, negative values are lifted into range by wrapPosition. A
                // right cut across the origin moves up one length instead.
                if (nearest.leftRollover) {
                    fwReg1End -= len;
                    revReg1Start -= len;
                } else {
                    fwReg1End = wrapPosition(fwReg1End, len);
                    revReg1Start = wrapPosition(revReg1Start, len);
                }
                if (nearest.rightRollover) {
                    fwReg2Start += len;
                    revReg2End += len;
                } else {
                    fwReg2Start = wrapPosition(fwReg2Start, len);
                    revReg2End = wrapPosition(revReg2End, len);
                }
            }

            // The double-stranded middle runs from the later left end to the earlier right end.
            // Linear example: left ends fw 14 and rev 16 with right starts fw 51 and rev 55 give a
            // middle of 16..51, a plus overhang of 14..16 and a minus overhang of 51..55.
            int huboReg1End = Math.max(fwReg1End, revReg1Start);
            int huboReg2Start = Math.min(fwReg2Start, revReg2End);

            List<Interval> intervals = new ArrayList<Interval>();
            // Taken when the right cut starts before the left cut ends, leaving no shared middle.
            // A strand's interval is kept only if its start lies before its end, so the list may
            // stay empty and the method then returns null.
            if (huboReg2Start < huboReg1End) {
                // the two cut ends overlap: one interval per strand
                if (revReg1Start < revReg2End) {
                    intervals.add(new SimpleInterval(revReg1Start,
                                                     revReg2End,
                                                     Region.STRAND_MINUS));
                }
                if (fwReg1End < fwReg2Start) {
                    intervals.add(new SimpleInterval(fwReg1End,
                                                     fwReg2Start,
                                                     Region.STRAND_PLUS));
                }
            } else { // stranded overhangs around an unstranded middle part
                // The left overhang goes on whichever strand ends earlier at the left cut, and
                // none is added when both ends match; the right overhang follows the same rule.
                if (revReg1Start < huboReg1End) {
                    intervals.add(new SimpleInterval(revReg1Start,
                                                     huboReg1End,
                                                     Region.STRAND_MINUS));
                } else if (fwReg1End < huboReg1End) {
                    intervals.add(new SimpleInterval(fwReg1End,
                                                     huboReg1End,
                                                     Region.STRAND_PLUS));
                }
                intervals.add(new SimpleInterval(huboReg1End,
                                                 huboReg2Start,
                                                 Region.STRAND_UNDEFINED));
                if (revReg2End > huboReg2Start) {
                    intervals.add(new SimpleInterval(huboReg2Start,
                                                     revReg2End,
                                                     Region.STRAND_MINUS));
                } else if (fwReg2Start > huboReg2Start) {
                    intervals.add(new SimpleInterval(huboReg2Start,
                                                     fwReg2Start,
                                                     Region.STRAND_PLUS));
                }
            }
            if (intervals.size() > 0) {
                region = new Region(intervals);
                // Circular views pass the region through RegionTools.getCircularized with the
                // sequence length, since after the shifts above the ends may lie below 0 or beyond
                // len.
                if (isDNA) {
                    region = RegionTools.getCircularized(region, len);
                }
            }
        }
        return region;
    }

    /**
     * Covers the cutter's whole pattern from the hit position with no strand, rather than the cut
     * positions; in a circular view the span is passed to RegionTools.getCircularized.
     */
    static Region getHitRegion(final Sequence sequence,
                               final boolean circularDNAView,
                               CutCandidate cut)
    {
        RestrictionHit hit = cut.hit;
        int hitStart = hit.getPos();
        int hitEnd = hit.getPos() + cut.cutter.getPattern().length();
        Region region = new Region(hitStart, hitEnd, Region.STRAND_UNDEFINED);
        boolean isDNA = circularDNAView || !sequence.isLinear();
        return isDNA ?
            RegionTools.getCircularized(region, sequence.getLength()) : region;
    }

    /**
     * Lifts a negative position by whole sequence lengths, for example -3 with length 100 gives
     * 97; values of 0 or more come back unchanged, including those at or beyond len.
     */
    private static final int wrapPosition(int pos, int len)
    {
        while (pos < 0) {
            pos += len;
        }
        return pos; 
    }

    /**
     * Re-expresses a cutter's cuts for a hit on the minus strand: each minus-strand cut becomes a
     * plus-strand cut and vice versa, reflected about the pattern length. Example: pattern length
     * 6 with plus {1} and minus {3} gives plus {3} and minus {5}.
     */
    static CutterInfo mirrorCuts(CutterInfo simpleCI)
    {
        int maxPos = simpleCI.cutter.getPattern().length();
        int[] mirroredPlusCuts = new int[simpleCI.minusCuts.length];
        for (int f = 0; f < mirroredPlusCuts.length; f++) {
            mirroredPlusCuts[f] = maxPos - simpleCI.minusCuts[f];
        }
        int[] mirroredMinusCuts = new int[simpleCI.plusCuts.length];
        for (int r = 0; r < mirroredMinusCuts.length; r++) {
            mirroredMinusCuts[r] = maxPos - simpleCI.plusCuts[r];
        }
        CutterInfo mirroredCI = new CutterInfo(simpleCI.cutter,
                                               mirroredPlusCuts,
                                               mirroredMinusCuts);
        return mirroredCI;
    }

    /**
     * One hit of one cutter together with its search score. The search sentinels have a null
     * cutter and hit. Equality and hashing use only cutter identity and hit equality, ignoring
     * distance and wrapsOrigin, and they call methods on hit and cutter, so both must be set.
     */
    static class CutCandidate
    {
        SequenceCutter cutter;
        RestrictionHit hit;
        /**
         * Search score: signed for left and right neighbours, absolute for containing cuts.
         */
        private final double distance;
        /**
         * True when the site crosses the sequence origin.
         */
        private final boolean wrapsOrigin;

        CutCandidate(SequenceCutter cutter, RestrictionHit hit,
                     double distance, boolean wrapsOrigin)
        {
            this.cutter = cutter;
            this.hit = hit;
            this.distance = distance;
            this.wrapsOrigin = wrapsOrigin;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other == this) {
                return true;
            }
            if (!(other instanceof CutCandidate)) {
                return false;
            }
            CutCandidate o = (CutCandidate)other;
            return cutter == o.cutter && hit.equals(o.hit);
        }

        @Override
        public int hashCode()
        {
            int hash = 19;
            hash = 31 * hash + cutter.hashCode();
            hash = 31 * hash + hit.hashCode();
            return hash;
        }

        @Override
        public String toString()
        {
            // A sentinel without a hit prints -1 as its position.
            return "[" + (hit == null ? -1 : hit.getPos()) + ", " +
                distance + "]";
        }
    }

    /**
     * Result of one search; any of the three cuts may be null when none was found.
     */
    static class NearestCuts
    {
        CutCandidate leftCut; // nearest cut to the left of the position
        /**
         * True when the left cut was reached across the origin or its site crosses the origin;
         * getRegion then shifts its ends down by one length.
         */
        boolean leftRollover;
        CutCandidate containingCut; // cut whose site contains the position
        CutCandidate rightCut; // nearest cut to the right of the position
        /**
         * True when the right cut was reached across the origin; getRegion then shifts its ends up
         * by one length.
         */
        boolean rightRollover;

        NearestCuts(CutCandidate leftCut, boolean leftRollover,
                    CutCandidate containingCut,
                    CutCandidate rightCut, boolean rightRollover)
        {
            this.leftCut = leftCut;
            this.leftRollover = leftRollover;
            this.containingCut = containingCut;
            this.rightCut = rightCut;
            this.rightRollover = rightRollover;
        }

        @Override
        public String toString()
        {
            return "[" + leftCut + (leftRollover ? "(rollover)" : "") + ", " +
                containingCut + ", " +
                rightCut + (rightRollover ? "(rollover)" : "") + "]";
        }
    }

    /**
     * Holds a cutter's cut offsets per strand together with their extremes, so the search can size
     * each site from minCut to maxCut without rescanning the arrays.
     */
    static class CutterInfo
    {
        SequenceCutter cutter;
        int[] plusCuts;
        int[] minusCuts;
        int minPlusCut;
        int maxPlusCut;
        int minMinusCut;
        int maxMinusCut;
        int minCut; // smallest cut on either strand
        int maxCut; // largest cut on either strand

        CutterInfo(SequenceCutter cutter, int[] plusCuts, int[] minusCuts)
        {
            this.cutter = cutter;
            this.plusCuts = plusCuts;
            this.minusCuts = minusCuts;
            // Both arrays need at least one element, since reading index 0 of an empty array
            // throws ArrayIndexOutOfBoundsException.
            minPlusCut = plusCuts[0];
            maxPlusCut = plusCuts[0];
            for (int i = 1; i < plusCuts.length; i++) {
                if (plusCuts[i] < minPlusCut) {
                    minPlusCut = plusCuts[i];
                }
                if (plusCuts[i] > maxPlusCut) {
                    maxPlusCut = plusCuts[i];
                }
            }
            minMinusCut = minusCuts[0];
            maxMinusCut = minusCuts[0];
            for (int j = 1; j < minusCuts.length; j++) {
                if (minusCuts[j] < minMinusCut) {
                    minMinusCut = minusCuts[j];
                }
                if (minusCuts[j] > maxMinusCut) {
                    maxMinusCut = minusCuts[j];
                }
            }
            // minCut and maxCut span both strands; for example, plus {1} and minus {5} give 1 and
            // 5.
            minCut = minPlusCut < minMinusCut ? minPlusCut : minMinusCut;
            maxCut = maxPlusCut > maxMinusCut ? maxPlusCut : maxMinusCut;
        }

        @Override
        public String toString()
        {
            return "CutterInfo[cutter: " + cutter + ", " +
                "minCut: " + minCut + ", " +
                "minPlusCut: " + minPlusCut + ", " +
                "minMinusCut: " + minMinusCut + ", " +
                "maxPlusCut: " + maxPlusCut + ", " +
                "maxMinusCut: " + maxMinusCut + ", " +
                "maxCut: " + maxCut + "]";
        }
    }
}
