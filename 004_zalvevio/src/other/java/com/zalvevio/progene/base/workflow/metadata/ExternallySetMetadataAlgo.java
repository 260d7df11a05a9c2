/*
 * Registers an algorithm named "Externally Set Metadata" under the key "externally_set_metadata",
 * hidden from command-line tools. Its calculate step has an empty body, so running it produces no
 * output. The class supplies a name, key, version and a parameter interpreter. Both
 * createParameters and getInterpreter wrap the given parameters in
 * ExternallySetMetadataParameters.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;

public class ExternallySetMetadataAlgo extends Algo implements HideAlgoFromCommandLineTools{

	public static long timestamp=635884367033L;

	public ExternallySetMetadataAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}
	
	protected ExternallySetMetadataParameters createParameters(AlgoParameters anyParameters) {
		return new ExternallySetMetadataParameters(anyParameters);
	}
	
	@Override
	public String getName() {
		return "Externally Set Metadata";
	}

	@Override
	public String getClassKey() {
		return "externally_set_metadata";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
	}
	
	/**
	 * Goes through createParameters, so a subclass that overrides createParameters also changes
	 * the interpreter returned here.
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}
	
}
