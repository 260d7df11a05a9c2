/*
 * Lookup that finds nothing: each key yields null with reason NOT_FOUND, and null keys are not
 * rejected. NULL_INSTANCE is a shared instance.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class NullFeatureLookup implements FeatureLookup {

	public static final FeatureLookup NULL_INSTANCE = new NullFeatureLookup();
	
	@Override
	public Feature getFeature(String idOrName) {
		return null;
	}

	@Override
	public FeatureLookupFailedReason getLookupFailedReason(String idOrName) {
		return FeatureLookupFailedReason.NOT_FOUND;
	}

}
