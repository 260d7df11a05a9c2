package com.zalvevio.api.clc.workflow.guide.populate.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * Adjusts algorithm parameters before they are used. The boolean result reports whether anything
 * changed. Failures surface as the unchecked AlgoPopulatorException.
 */
public interface AlgoPopulator {

	/**
	 * Populate potential parameters in the {@link AlgoParameters}. This can be
	 * any decision-oriented logic that you want to use to modify the
	 * parameters.
	 * 
	 * @param algoParameters
	 *            the parameters to alter
	 * @param algoPopulatorContext
	 *            additional context such as access to reference data
	 * @return true if any modifications were performed else false
	 * 
	 * @throws AlgoPopulatorException
	 *             if any modifications cannot be performed
	 */
	boolean modifyParameters(AlgoParameters algoParameters, AlgoPopulatorContext algoPopulatorContext) throws AlgoPopulatorException;

}
