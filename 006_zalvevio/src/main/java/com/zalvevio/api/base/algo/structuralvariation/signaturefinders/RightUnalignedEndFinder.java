/*
 * Mirrors the left-end finder for unaligned ends on the right side, using
 * BreakPointTools.unalignedEndPosition and getRightUnalignedEnd instead. addMatchInner examines
 * each child alignment of a match and keeps children whose first TripleInt value is at least len.
 * It passes each distinct third value once to the inherited addData. postProcessing reconstructs
 * the break from the MatchListSession and records its unaligned length. It maps the unaligned
 * sequence against the main sequence and returns the mixed-consensus or the plain unaligned-end
 * Signature. Counts above the cutoff are reported as RIGHT_BREAKPOINT; counts below it are not
 * reported.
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
 * <pre>
 *     ------->               &gt;Right end
 *     <<---                  &lt;Left end
 *       <<----->>            &gt;&gt; &lt;&lt;
 *     ------->----->
 *     ---->&lt;-----          &gt;&lt; combined elments
 * </pre>
 *
 */
public final class RightUnalignedEndFinder extends AbstractUnalignedEndFinder {

    /**
     * Minimum first TripleInt value for a child to count, compared with >=.
     */
    private final int len;

    public RightUnalignedEndFinder(
            int mainEnd,
            int len,
            SymbolSource main,
            boolean includeBrokenPairs,
            int maxMismatch,
            int extendWhenMismatch,
            double minConsensusCoverage,
            byte minQScore) {
        super(mainEnd,
                main,
                includeBrokenPairs,
                maxMismatch,
                extendWhenMismatch,
                minConsensusCoverage,
                minQScore);
        this.len = len;
    }

    @Override
    public boolean addMatchInner(ScatteredLocalAlignment match) {
        boolean used = false;
        // Returns false at once if the inherited pre-check rejects the match, so nothing is
        // counted.
        if (!preCheckMatchIsValid(match)) return used;
        final int childCount = match.getChildLocalAlignmentCount();
        // Collects positions per match, so duplicates across children count once. For example,
        // children at 300, 300 and 310 give two addData calls with 1 each.
        Set<Integer> bpCoverage = new HashSet<>();
        for (int i = 0; i < childCount; i++) {
            TripleInt tri = BreakPointTools.unalignedEndPosition(main,
                    mainEnd,
                    match,
                    i,
                    extendWhenMismatch);
            // The child has no usable unaligned end.
            if (tri == null) continue;
            if (tri.n1 >= len) {
                bpCoverage.add(tri.n3);
                used = true;
            }
        }
        for (Integer item : bpCoverage) {
            addData(item, 1);
        }
        // True when at least one child met the len threshold.
        return used;
    }

    @Override
    public Signature postProcessing(SignatureRaw signature, MatchListSession matches) {
        BreakPointInfo info = BreakPointTools.getRightUnalignedEnd(signature,
                matches,
                main,
                mainEnd,
                extendWhenMismatch,
                minConsensusCoverage,
                minQScore,
                this);
        // Returns null when getRightUnalignedEnd finds no breakpoint.
        if (info == null) return null;
        else {
            // The length goes into the inherited collection for each breakpoint that is found,
            // whichever Signature variant follows.
            unalignedSequenceLength.add(info.unAlingedSequenceLength());
            byte[] mainSequence = BreakPointTools.getMainSequence(signature, main, mainEnd);
            AlignmentCoordinates result = BreakPointTools.mapTotItSelf(info.getUnalignedSequence(),
                    StructuralVariantFeatureTypes.RIGHT_BREAKPOINT,
                    mainSequence);
            boolean multiMatch = false;
            if (result != null) {
                // MULTI_MATCH means several mapping places. The flag is then set and the
                // coordinates are replaced by null below.
                multiMatch = result.mappedCoordinates == BreakPointTools.MULTI_MATCH;
            }
            AlignmentCoordinates alignmentCoordinates = multiMatch ? null : result;
            // The mixed-consensus variant gets no unaligned sequence and a complexity of 0. The
            // plain variant gets the complexity ratio of that sequence, computed with 5.
            if (info.hasMixedConsensus()) {
                return SignatureUtil.createUnalignedEndMixedConsensus(signature,
                        mainSequence,
                        alignmentCoordinates,
                        multiMatch,
                        info.getNumberOfPerfectMappedChilds(),
                        info.getNumberOfNonPerfectMappedChilds(),
                        info.getNumberOfIgnoredMappedChild(),
                        0);
            }
            else {
                double complexity = SequenceComplexityRatio.getComplexityRatio(info.getUnalignedSequence(), 5);
                return SignatureUtil.createUnalignedEnd(signature,
                        info.getUnalignedSequence(),
                        mainSequence,
                        alignmentCoordinates,
                        multiMatch,
                        info.getNumberOfPerfectMappedChilds(),
                        info.getNumberOfNonPerfectMappedChilds(),
                        info.getNumberOfIgnoredMappedChild(),
                        complexity);
            }
        }
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public StructuralVariantFeatureTypes lowerThanExpected() {
        // Null, so the cutoff report holds no lower-than-expected entry for this finder.
        return null;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public StructuralVariantFeatureTypes higherThanExpected() {
        // Reported with the flag true in the cutoff information.
        return StructuralVariantFeatureTypes.RIGHT_BREAKPOINT;
    }


}
