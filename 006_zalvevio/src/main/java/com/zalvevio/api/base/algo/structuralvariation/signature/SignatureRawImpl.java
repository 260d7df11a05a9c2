/*
 * A plain signature with only the shared fields: it adds no feature notes, adds nothing to the
 * shared size estimate, and its larger region is its own region.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SignatureRawImpl extends AbstractSignatureImpl implements SignatureRaw {

    private static final long serialVersionUID = 6554602066366594481L;

    public SignatureRawImpl(Region region, StructuralVariantFeatureTypes type, double pValue, int reads) {
        super(region, type, pValue, reads);
    }

    /**
     * Convenience form that takes start and end positions with the type last. It builds the Region
     * and delegates to the main constructor; SignatureUtil.createRawSignature goes through this
     * form.
     */
    public SignatureRawImpl(int mainStart, int mainEnd, double pValue, int reads, StructuralVariantFeatureTypes type) {
        this(new Region(mainStart, mainEnd), type, pValue, reads);
    }

    @Override
    public Region getLargerRegion() {
        return getRegion();
    }

    @Override
    protected void addFeatureNotes(Feature signatureFeat, SignatureFinderInterpreter.AnalysisType analysisType) {
    }

    @Override
    protected int estimatedSize() {
        return 0;
    }
}
