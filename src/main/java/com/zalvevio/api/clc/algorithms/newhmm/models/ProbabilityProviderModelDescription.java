package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

/**
 * A model that can also give a probability provider for a data object, so that it can be part of
 * a compound model.
 */
public interface ProbabilityProviderModelDescription extends ModelDescription {

	/**
	 * @param dataObject the data to evaluate, or null for a provider not bound to data yet
	 */
	public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject);
}
