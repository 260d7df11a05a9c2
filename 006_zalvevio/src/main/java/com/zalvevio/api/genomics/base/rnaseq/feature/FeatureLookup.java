package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * getLookupFailedReason is meant to be asked only for keys where getFeature has just returned
 * null.
 */
public interface FeatureLookup {

	/**
	 * Tries to locate a feature by ID or name
	 * @param idOrName - the ID or name to look for
	 * @return the matching feature, or null if there is no unique match
	 * @throws IllegalArgumentException - if idOrName is null
	 */
	Feature getFeature(String idOrName) throws IllegalArgumentException;
	
	/**
	 * If getFeature returned null, this call will supply the reason why.
	 */
	FeatureLookupFailedReason getLookupFailedReason(String idOrName);
	
}
