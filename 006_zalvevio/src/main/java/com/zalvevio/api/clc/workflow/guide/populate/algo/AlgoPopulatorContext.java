package com.zalvevio.api.clc.workflow.guide.populate.algo;

import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;

/**
 * Context for {@link AlgoPopulator#modifyParameters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters, AlgoPopulatorContext)} to act on.
 *
 */
public interface AlgoPopulatorContext {

	/**
	 * Return a {@link ReferenceDataAccessor} for access to reference data.
	 * 
	 * @return the {@link ReferenceDataAccessor} to use for reference data access
	 */
	ReferenceDataAccessor getReferenceDataAccessor();
	
}
