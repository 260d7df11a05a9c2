/*
 * Supplies the concrete methylation-level algorithm and its parameter interpreter to the
 * CallMethylationLevelsFactory extension point. Each call returns a new instance: the algorithm is
 * built from the application context, and the interpreter from the given parameters.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.CallMethylationLevelsFactory;

public class CallMethylationLevelsAlgoFactory extends CallMethylationLevelsFactory {

	@Override
	public Algo createCallMethylationLevelsAlgo(ApplicationContext context) {
		return new CallMethylationLevelsAlgo(context);
	}

	@Override
	public AlgoParametersInterpreter createCallMethylationLevelsParametersInterpreter(AlgoParameters parameters) {
		return new CallMethylationLevelsParametersInterpreter(parameters);
	}
}
