/*
 * Static helpers that classify a breakpoint's mapped coordinate pair and build signatures. The
 * unaligned-end classes call the four predicates from isDeletion and isInsertion, picking the left
 * or right variant by breakpoint type. The factories wrap the constructors of the raw and
 * unaligned-end implementations.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;

public class SignatureUtil {

    public static boolean isLeftBreakpointInsertion(DoubleInt mappedCoordinates) {
        // An insertion needs a negative first coordinate and a positive second one, for example
        // (-5, 12). Null coordinates are never an insertion.
        return mappedCoordinates != null && mappedCoordinates.n2 > 0 && mappedCoordinates.n1 < 0;
    }

    public static boolean isRightBreakpointInsertion(DoubleInt mappedCoordinates) {
        // Applies the same test as the left-breakpoint case.
        return isLeftBreakpointInsertion(mappedCoordinates);
    }

    public static boolean isLeftBreakpointDeletion(DoubleInt mappedCoordinates) {
        // A left deletion needs only a negative second coordinate and a right deletion only a
        // positive first one, so a pair such as (10, -4) passes both.
        return mappedCoordinates != null && mappedCoordinates.n2 < 0;
    }

    public static boolean isRightBreakpointDeletion(DoubleInt mappedCoordinates) {
        return mappedCoordinates != null && mappedCoordinates.n1 > 0;
    }

    public static SignatureRaw createRawSignature(int mainStart, int mainEnd, double pValue, int reads,
            StructuralVariantFeatureTypes type) {
        return new SignatureRawImpl(mainStart, mainEnd, pValue, reads, type);
    }

    public static SignatureUnalignedEnd createUnalignedEnd(SignatureRaw signature, byte[] unaligned,
            byte[] mainSequence, AlignmentCoordinates alignmentCoordinates, boolean multiMatch,
            int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds, int numberOfSkippedMappedChilds,
            double complexity) {
        return new SignatureUnalignedEndImpl(signature, unaligned, mainSequence, alignmentCoordinates, multiMatch,
                numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds, numberOfSkippedMappedChilds, complexity);
    }

    public static SignatureUnalignedEnd createUnalignedEndMixedConsensus(SignatureRaw signature, byte[] mainSequence,
            AlignmentCoordinates alignmentCoordinates, boolean multiMatch, int numberOfPerfectMappedChilds,
            int numberOfNonPerfectMappedChilds, int numberOfSkippedMappedChilds, double complexity) {
        // Passes the shared empty marker as the unaligned sequence, so hasMixedConsensus returns
        // true and the unaligned length is 0.
        return new SignatureUnalignedEndImpl(signature, SignatureUnalignedEndImpl.MIXED_CONSENSUS, mainSequence,
                alignmentCoordinates, multiMatch, numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds,
                numberOfSkippedMappedChilds, complexity);
    }
}
