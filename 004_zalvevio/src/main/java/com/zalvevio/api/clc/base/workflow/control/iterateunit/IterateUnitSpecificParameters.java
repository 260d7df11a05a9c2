package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * Provides the algo parameters per iterate unit.
 */
public interface IterateUnitSpecificParameters
{

	/**
	 * Return the corresponding algo parameters set for an iterate unit. If no parameters can be provided, null is returned.
	 * 
	 * @param iterateUnitName name of the iterate unit
	 * @return the algo parameters, or null
	 */
	public AlgoParameters getIterateUnitAlgoParameters(String iterateUnitName);

}
