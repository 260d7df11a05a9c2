package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.Algo;

/**
 * Component that maps elements to algos, either directly (elements referring to class keys) or indirect (from element ids and workflows to algos).
 * <p>
 * Jobs needs to acquire algos for their respecting elements in order to perform execution - an instance of this type will
 * be responsible for that mapping.
 */
public interface AlgoLookup
{
	/**
	 * @param classKey class key to map to algo
	 * @return the algo with class key {classKey}.
	 * @throws Exception if the lookup fails
	 */
	Algo getAlgo(String classKey) throws Exception;
}
