/*
 * Finds reference positions where reads have an unaligned start end of at least len, counts them,
 * and turns high-count regions into breakpoint signatures. addMatchInner asks BreakPointTools for
 * each child's unaligned start and adds one count per distinct position per read. postProcessing
 * later builds breakpoint info for a raw signature region, maps the unaligned sequence back onto
 * the main sequence and creates a signature. Only higher-than-expected counts yield a feature
 * type, LEFT_BREAKPOINT.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.SequenceComplexityRatio;
import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointInfo;
import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointTools;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureRaw;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.HashSet;
import java.util.Set;

/**
 * This finds unaligned ends on the left side.
  */
public final class LeftUnalignedEndFinder extends AbstractUnalignedEndFinder {
    /**
     * A child is counted only when use.n1 is at least this value.
     */
    private final int len;


    public LeftUnalignedEndFinder(int minCoverage, int len, SymbolSource ss, boolean keepLastMisMatch, int breakPointExtend, int minConsensusCoverage, double mismatchQuality, byte asTabooSymbol) {
        super(minCoverage, ss, keepLastMisMatch, breakPointExtend, minConsensusCoverage,  mismatchQuality, asTabooSymbol);
        this.len = len;
    }

    @Override
    public boolean addMatchInner(ScatteredLocalAlignment sla) {
        // Becomes true once any child qualifies; a read that fails preCheckMatchIsValid returns
        // false without counting.
        boolean out = false;
        if (preCheckMatchIsValid(sla)) {
            int n = sla.getChildLocalAlignmentCount();
            // Two children that report the same position still add only one count for this read.
            Set<Integer> used = new HashSet<>();
            for (int i = 0; i < n; ++i) {
                TripleInt use = BreakPointTools.unalignedStartPosition(main, mainEnd, sla, i, extendWhenMismatch);
                // use.n1 must reach len, and use.n3 is the position that gets counted.
                if(use!=null && use.n1 >= len) {
                    used.add(use.n3);
                    out = true;
                }
            }

            for (Integer k : used) {
                addData(k, 1);
            }
        }
        return out;
    }

    @Override
    public Signature postProcessing(SignatureRaw sr, MatchListSession gml) {
        // Null info means no breakpoint could be built for this region, so no signature is made.
        BreakPointInfo info = BreakPointTools.getLeftUnalignedEnd(sr, gml, main, mainEnd, extendWhenMismatch,minConsensusCoverage, minQScore, this);
        if (info == null) {
            return null;
        }
        // Records the unaligned length for each region that has breakpoint info, before the
        // signature is built.
        unalignedSequenceLength.add(info.unAlingedSequenceLength());
        byte[] seq = BreakPointTools.getMainSequence(sr, main, mainEnd);
        AlignmentCoordinates alignmentCoordinates = BreakPointTools.mapTotItSelf(info.getUnalignedSequence(), StructuralVariantFeatureTypes.LEFT_BREAKPOINT, seq);
        boolean multimatch = false;
        // A mapping found at several places is reported only through the multimatch flag; its
        // coordinates are dropped.
        if (alignmentCoordinates != null) {
            multimatch = alignmentCoordinates.mappedCoordinates == BreakPointTools.MULTI_MATCH;
        }
        AlignmentCoordinates alignmentCoordinates1 = !multimatch ? alignmentCoordinates : null;
        // A mixed-consensus signature is built without the unaligned sequence and with a
        // complexity ratio of 0.
        if (info.hasMixedConsensus()) {
            Signature out = SignatureUtil.createUnalignedEndMixedConsensus(sr, 
                    seq,
                    alignmentCoordinates1, multimatch,
                    info.getNumberOfPerfectMappedChilds(), info.getNumberOfNonPerfectMappedChilds(), info.getNumberOfIgnoredMappedChild(),
                    0
            );
            return out;
        } else {
            double complexityRatio = SequenceComplexityRatio.getComplexityRatio(info.getUnalignedSequence(), 5);
            Signature out = SignatureUtil.createUnalignedEnd(sr,
                    info.getUnalignedSequence(),
                    seq,
                    alignmentCoordinates1, multimatch,
                    info.getNumberOfPerfectMappedChilds(), info.getNumberOfNonPerfectMappedChilds(), info.getNumberOfIgnoredMappedChild(),
                    complexityRatio
            );
            return out;
        }
    }
    

    /**
     * Low counts of unaligned starts are never reported.
     */
    @Override
    public StructuralVariantFeatureTypes lowerThanExpected() {
        return null;
    }

    @Override
    public StructuralVariantFeatureTypes higherThanExpected() {
        return StructuralVariantFeatureTypes.LEFT_BREAKPOINT;
    }
}
