/*
 * Converts positions on a fused sequence back to positions on the two source chromosomes, given
 * where the junction sits on each side. The 5' partner covers fusion positions up to
 * breakPoint5pFusionPos and the 3' partner covers positions from breakPoint3pFusionPos on. Each
 * side is mapped by its signed distance from its own breakpoint, and that distance is flipped when
 * the side's strand is not PLUS. All state is fixed at construction.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;

public class FusionChrCoordinateMapper {

    private final int breakPoint5pFusionPos;
    private final int breakPoint5pOriginalPos;
    private final int breakPoint3pFusionPos;
    private final int breakPoint3pOriginalPos;
    private final Strand fivePrimeStrand;
    private final Strand threePrimeStrand;

    public FusionChrCoordinateMapper(int breakPoint5pFusionPos,
                                     int breakPoint5pOriginalPos,
                                     int breakPoint3pFusionPos,
                                     int breakPoint3pOriginalPos,
                                     Strand fivePrimeStrand, Strand threePrimeStrand) {
        this.breakPoint5pFusionPos = breakPoint5pFusionPos;
        this.breakPoint5pOriginalPos = breakPoint5pOriginalPos;
        this.breakPoint3pFusionPos = breakPoint3pFusionPos;
        this.breakPoint3pOriginalPos = breakPoint3pOriginalPos;
        this.fivePrimeStrand = fivePrimeStrand;
        this.threePrimeStrand = threePrimeStrand;
    }

    /**
     * Counts back from the 5' breakpoint. With breakpoint 100 on the fusion and 5000 on the
     * chromosome, fusion position 90 lies 10 before it and maps to 4990 on PLUS, or to 5010 on any
     * other strand. There is no range check, so positions past the breakpoint are extrapolated.
     */
    public int fusionPosToOriginal5pPos(int fusionPos) {
        int distToBreakPoint = breakPoint5pFusionPos - fusionPos;
        return breakPoint5pOriginalPos +
                (fivePrimeStrand == Strand.PLUS ? -distToBreakPoint : distToBreakPoint);
    }

    /**
     * Counts forward from the 3' breakpoint. With breakpoint 101 on the fusion and 8000 on the
     * chromosome, position 110 lies 9 past it and maps to 8009 on PLUS, or to 7991 otherwise.
     */
    public int fusionPosToOriginal3pPos(int fusionPos) {
        int distToBreakPoint = fusionPos - breakPoint3pFusionPos;
        return breakPoint3pOriginalPos +
                (threePrimeStrand == Strand.PLUS ? distToBreakPoint : -distToBreakPoint);
    }

    public boolean isPosition5p(int fusionPos) {
        return fusionPos <= breakPoint5pFusionPos;
    }
    public boolean isPosition3p(int fusionPos) {
        return fusionPos >= breakPoint3pFusionPos;
    }

    /**
     * True only when the interval starts on or before the 5' breakpoint and ends on or after the
     * 3' one, so that it spans the junction. With breakpoints 100 and 101, an interval 95..105
     * qualifies but 95..100 does not.
     */
    public boolean isFusionInterval(Interval interval) {
        int firstPos = interval.getFirstPos().getMin();
        int lastPos = interval.getLastPos().getMax();
        return isPosition5p(firstPos) && isPosition3p(lastPos);
    }

    public int getBreakPoint5pFusionPos() {
        return breakPoint5pFusionPos;
    }

    /**
     * The original-position getters are package-private and are read by
     * FusionDataObject.writeReplace to store the mapper as plain numbers.
     */
    int getBreakPoint5pOriginalPos() {
        return breakPoint5pOriginalPos;
    }

    public int getBreakPoint3pFusionPos() {
        return breakPoint3pFusionPos;
    }

    int getBreakPoint3pOriginalPos() {
        return breakPoint3pOriginalPos;
    }

    Strand getFivePrimeStrand() {
        return fivePrimeStrand;
    }

    Strand getThreePrimeStrand() {
        return threePrimeStrand;
    }
}
