/*
 * AlgoPopulator that leaves the parameters untouched and always reports false, so NULL_INSTANCE
 * can serve where no population logic applies.
 */
package com.zalvevio.api.clc.workflow.guide.populate.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

public class NullAlgoPopulator implements AlgoPopulator {

	public static final AlgoPopulator NULL_INSTANCE = new NullAlgoPopulator();

	@Override
	public boolean modifyParameters(AlgoParameters algoParameters, AlgoPopulatorContext algoPopulatorContext) {
		return false;
	}

}
