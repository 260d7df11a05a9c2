/*
 * Concrete unaligned-end signature that adds nothing to its abstract parent. Instances are made
 * only through the package-private constructor, which SignatureUtil's factories call.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SignatureUnalignedEndImpl extends AbstractSignatureUnalignedEndImpl implements SignatureUnalignedEnd {

    private static final long serialVersionUID = -4835947658459545148L;

    /**
     * Private, so this field-by-field form is reachable only through the constructor below.
     */
    private SignatureUnalignedEndImpl(Region region, StructuralVariantFeatureTypes type, double pValue, int reads,
            byte[] unalignedSequence, byte[] mainSequence, AlignmentCoordinates mappedCoordinates,
            boolean multiMatch, int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds,
            int numberOfSkippedMappedChilds, double complexity) {
        super(region, type, pValue, reads, unalignedSequence, mainSequence, mappedCoordinates, multiMatch,
                numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds, numberOfSkippedMappedChilds, complexity);
    }

    /**
     * Copies the region, type, p-value and read count from an existing raw signature, then passes
     * the unaligned-end data through unchanged. The perfect and non-perfect counts keep the same
     * order as in the parent constructor.
     */
    SignatureUnalignedEndImpl(SignatureRaw signature, byte[] unalignedSequence, byte[] mainSequence,
            AlignmentCoordinates mappedCoordinates, boolean multiMatch, int numberOfPerfectMappedChilds,
            int numberOfNonPerfectMappedChilds, int numberOfSkippedMappedChilds, double complexity) {
        this(signature.getRegion(), signature.getType(), signature.getPValue(), signature.getReads(),
                unalignedSequence, mainSequence, mappedCoordinates, multiMatch, numberOfPerfectMappedChilds,
                numberOfNonPerfectMappedChilds, numberOfSkippedMappedChilds, complexity);
    }
}
