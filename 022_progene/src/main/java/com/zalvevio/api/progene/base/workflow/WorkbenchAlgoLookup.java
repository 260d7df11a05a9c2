/*
 * Resolves an algo class key to an Algo through the WorkflowAlgoProvider, throwing an
 * IllegalArgumentException that names the key when the provider returns null, so callers never
 * receive null.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;

public class WorkbenchAlgoLookup implements AlgoLookup {
	private final WorkflowAlgoProvider algoProvider;

	public WorkbenchAlgoLookup(WorkflowAlgoProvider algoProvider) {
		this.algoProvider = algoProvider;
	}

	@Override
	public Algo getAlgo(String classKeySynonymousWithCommandId) {
		Algo algo = algoProvider.getAlgoFromAlgoClassKey(classKeySynonymousWithCommandId);
		if (algo == null) {
			throw new IllegalArgumentException("Unknown algo used: " + classKeySynonymousWithCommandId);
		}
		return algo;
	}
}
