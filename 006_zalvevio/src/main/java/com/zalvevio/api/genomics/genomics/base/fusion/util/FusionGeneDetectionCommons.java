/*
 * Snaps fusion breakpoints to the exon boundaries of a transcript region, taking strand into
 * account. Each public method first picks which side of the exons to compare against, last or
 * first position, from the breakpoint position and the strand. It then scans every interval of the
 * region for the boundary nearest the breakpoint. adjustBreakPointToExon and isCloseToExonBoundary
 * both apply a distance threshold to that nearest boundary, while getClosestExonBoundary returns
 * it with no limit.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.function.ToIntFunction;

public final class FusionGeneDetectionCommons {

    private FusionGeneDetectionCommons(){} // Cannot be instantiated

    /**
     * Returns the nearest boundary with no distance limit; an empty region throws
     * IllegalArgumentException.
     */
    public static int getClosestExonBoundary(BreakPointPosition breakPointPosition, int breakPoint, Region region){
        return boundaryAtLastPosition(breakPointPosition, region.getStrand()) ? closestExonBoundaryLastPos(breakPoint, region) : closestExonBoundaryFirstPos(breakPoint, region);
    }

    /*
    definitions of 5' and 3' ends:

    forward strand ======================>  reverse strand <==================

           5' end              3' end          3' end               5' end

           /\                    |           | /\
                                 |           |               /\
                             offset=0    offset=0        /\
                 reference position      reference position


     */
    public static int adjustBreakPointToExon(BreakPointPosition breakPointPosition, int breakPoint, Region region, int maxDistanceExon) {
        Region.Strand strand = region.getStrand();
        boolean isBoundaryAtLastPosition = boundaryAtLastPosition(breakPointPosition, strand);
        int exonBoundaryPosition = isBoundaryAtLastPosition ? closestExonBoundaryLastPos(breakPoint, region) : closestExonBoundaryFirstPos(breakPoint, region);
        // Example: exons 100-200 and 300-400 with breakpoint 290 on the first-position side give
        // distances 190 and 10, so 300 is picked, and with maxDistanceExon 15 the result is 300.
        // On the last-position side, 200 is 90 away, so 290 is returned unchanged. A distance
        // equal to the limit still snaps.
        if(Math.abs(breakPoint - exonBoundaryPosition) <= maxDistanceExon){
            return exonBoundaryPosition;
        }
        return breakPoint;
    }

    /**
     * Runs the same nearest-boundary search as adjustBreakPointToExon but compares with a strict
     * less-than, so a distance equal to maxDistanceExon gives false here.
     */
    public static boolean isCloseToExonBoundary(BreakPointPosition breakPointPosition, int breakPoint, Feature transcriptFeature, int maxDistanceExon) {
        Region region = transcriptFeature.getRegion();
        Region.Strand strand = region.getStrand();
        boolean isBoundaryAtLastPosition = boundaryAtLastPosition(breakPointPosition, strand);
        boolean exonBoundaryPosition = isBoundaryAtLastPosition ? isCloseToExonBoundaryLastPos(breakPoint, region, maxDistanceExon) : isCloseToExonBoundaryFirstPos(breakPoint, region, maxDistanceExon);
        return exonBoundaryPosition;
    }

    /*
    definitions of 5' and 3' ends:

    forward strand ======================>  reverse strand <==================

           5' end              3' end          3' end               5' end

           /\                    |           | /\
                                 |           |               /\
                             offset=0    offset=0        /\
                 reference position      reference position


     */
    private static boolean boundaryAtLastPosition(BreakPointPosition breakPointPosition, Region.Strand strand){
        // True for END on the plus strand or BEGINNING on the minus strand; every other
        // combination, including any strand other than PLUS and MINUS, uses first positions.
        return (
                (breakPointPosition == BreakPointPosition.END && strand == Region.Strand.PLUS)
                || (breakPointPosition == BreakPointPosition.BEGINNING && strand == Region.Strand.MINUS));
    }

    /**
     * Shared scan for both boundary sides; boundaryFinder extracts one coordinate from each
     * interval.
     */
    private static int closestExonBoundaryPosition(int breakPoint, Region region, ToIntFunction<Interval> boundaryFinder){
        // Checked up front because an empty scan would otherwise return the -1 starting value.
        if(region.numIntervals() == 0){
            throw new IllegalArgumentException("Cannot find closest exon boundary of empty region.");
        }
        int leastDistance = Integer.MAX_VALUE;
        int closestPosition = -1;
        for(Interval interval : region){
            int boundary = boundaryFinder.applyAsInt(interval);
            int distanceToLastPos = Math.abs(breakPoint - boundary);
            // The strict comparison keeps the earliest interval on ties, in the region's iteration
            // order.
            if(distanceToLastPos < leastDistance){
                leastDistance = distanceToLastPos;
                closestPosition = boundary;
            }
        }
        return closestPosition;
    }

    private static int closestExonBoundaryLastPos(int breakPoint, Region region){
        // Uses the maximum of each interval's last position.
        return closestExonBoundaryPosition(breakPoint, region, interval -> interval.getLastPos().getMax());
    }

    private static int closestExonBoundaryFirstPos(int breakPoint, Region region) {
        // Uses the minimum of each interval's first position.
        return closestExonBoundaryPosition(breakPoint, region, interval -> interval.getFirstPos().getMin());
    }

    private static boolean isCloseToExonBoundaryLastPos(int breakPoint, Region region, int maxDistanceExon){
        return Math.abs(breakPoint - closestExonBoundaryLastPos(breakPoint, region)) < maxDistanceExon;
    }

    private static boolean isCloseToExonBoundaryFirstPos(int breakPoint, Region region, int maxDistanceExon){
        return Math.abs(breakPoint - closestExonBoundaryFirstPos(breakPoint, region)) < maxDistanceExon;
    }

}
