/*
 * Turns one primer found at a read into trim points by pairing it with its mate primer.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Map a primer to {@link PrimerTrimPoints}
 */
class TrimMapper implements Mapper<Feature, PrimerTrimPoints> {

	final LocalAlignmentInfo info;
	final FeatureTrimmer featureTrimmer;

	TrimMapper(FeatureTrimmer featureTrimmer,LocalAlignmentInfo info) {
		this.featureTrimmer = featureTrimmer;
		this.info=info;
	}

    @Override
    public PrimerTrimPoints getMappingOf(Feature p) {
		Feature corresponding = featureTrimmer.featureLookup.getMatePrimer(p);
		// Returns null for out-of-range or short alignments; the caller filters these out of its
		// list.
		return featureTrimmer.trimByFeatures(info,p, corresponding);
	}

}
