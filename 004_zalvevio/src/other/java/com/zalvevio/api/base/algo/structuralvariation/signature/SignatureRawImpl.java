/*
 * Holds a signature with only a region, a feature type, a p-value and a read sum, all passed to
 * the abstract base. SignatureUtil.createRawSignature builds it from start and end positions, and
 * the merging finder emits one for each run of positions outside the cutoffs.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SignatureRawImpl extends AbstractSignatureImpl implements SignatureRaw {
	private static final long serialVersionUID = 6554602066366594481L;

	public SignatureRawImpl(final Region region, final StructuralVariantFeatureTypes type, final double p, final int sum) {
		super(region, type, p, sum);
	}

	/**
	 * Takes the type last, unlike the constructor above, so a call using positions must keep the
	 * order start, end, p, sum, type.
	 */
	public SignatureRawImpl(final int start, final int end, final double p, final int sum, final StructuralVariantFeatureTypes type) {
		this(new Region(start, end), type, p, sum);
	}

	/**
	 * A raw signature has a single span, so its larger region is that span.
	 */
	@Override
	public Region getLargerRegion() {
		return getRegion();
	}

	/**
	 * Adds no notes to the feature.
	 */
	@Override
	protected void addFeatureNotes(final Feature f, final SignatureFinderInterpreter.AnalysisType type) {
	}

	/**
	 * Reports zero as its estimated size.
	 */
	@Override
	protected int estimatedSize() {
		return 0;
	}

}
