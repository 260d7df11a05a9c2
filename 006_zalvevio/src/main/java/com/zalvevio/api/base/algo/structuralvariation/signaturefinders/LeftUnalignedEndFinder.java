/*
 * Counts, for each match, the positions where child alignments show an unaligned stretch, and
 * later turns a raw signature into a finished left-breakpoint Signature. addMatchInner asks
 * BreakPointTools.unalignedStartPosition about every child and keeps only those whose first value
 * reaches len. Each distinct third value from those children is passed to the inherited addData.
 * postProcessing rebuilds the break from the match session, maps the unaligned sequence against
 * the main sequence, and then builds either the mixed-consensus or the plain Signature. Only an
 * excess over the cutoff is reported, as LEFT_BREAKPOINT.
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
 * Left breakpoint
 * <pre>
 *     -------->
 *     --->>           &lt;Right end
 *     --->--------->
 * </pre>
 *
 *
 */
public final class LeftUnalignedEndFinder extends AbstractUnalignedEndFinder {

    /**
     * Threshold for the first TripleInt component: a child counts when that value is at least len,
     * so a child at len - 1 is ignored.
     */
    private final int len;

    public LeftUnalignedEndFinder(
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
        // A match rejected by the inherited pre-check returns false and leaves the counts
        // unchanged.
        if (!preCheckMatchIsValid(match)) return used;
        final int childCount = match.getChildLocalAlignmentCount();
        // A set, so children of one match that report the same position add it once. For example,
        // three children at 120 and one at 125 give two addData calls.
        Set<Integer> bpCoverage = new HashSet<>();
        for (int i = 0; i < childCount; i++) {
            TripleInt tri = BreakPointTools.unalignedStartPosition(main,
                    mainEnd,
                    match,
                    i,
                    extendWhenMismatch);
            // A null result means this child gives no position, so it is skipped.
            if (tri == null) continue;
            if (tri.n1 >= len) {
                bpCoverage.add(tri.n3);
                used = true;
            }
        }
        for (Integer item : bpCoverage) {
            addData(item, 1);
        }
        // True when any child passed the len test, even if all of them shared one position.
        return used;
    }

    @Override
    public Signature postProcessing(SignatureRaw signature, MatchListSession matches) {
        BreakPointInfo info = BreakPointTools.getLeftUnalignedEnd(signature,
                matches,
                main,
                mainEnd,
                extendWhenMismatch,
                minConsensusCoverage,
                minQScore,
                this);
        // No breakpoint could be built from the session, so this signature yields nothing.
        if (info == null) return null;
        else {
            // The length is recorded before the signature is built, for every non-null info.
            unalignedSequenceLength.add(info.unAlingedSequenceLength());
            byte[] mainSequence = BreakPointTools.getMainSequence(signature, main, mainEnd);
            AlignmentCoordinates result = BreakPointTools.mapTotItSelf(info.getUnalignedSequence(),
                    StructuralVariantFeatureTypes.LEFT_BREAKPOINT,
                    mainSequence);

            boolean multiMatch = false;
            if (result != null) {
                // The MULTI_MATCH sentinel marks a sequence that maps to more than one place. The
                // coordinates are then dropped, and only the flag is passed on.
                multiMatch = result.mappedCoordinates == BreakPointTools.MULTI_MATCH;
            }

            AlignmentCoordinates alignmentCoordinates = multiMatch ? null : result;
            // With mixed consensus, the unaligned sequence is left out and the complexity is 0.
            // Otherwise its complexity ratio is computed with window argument 5.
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
        // Null makes SignatureFinderSetImpl add no lower-than-expected cutoff entry for this
        // finder.
        return null;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public StructuralVariantFeatureTypes higherThanExpected() {
        // Added to the report with the higher-than-expected flag set to true.
        return StructuralVariantFeatureTypes.LEFT_BREAKPOINT;
    }


}
