package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * The parameters which may be used with the algorithm importing Fasta files.
 */
public class FastaNgsImportParams extends NgsImportParamsReadOrientation
{
	/**
	 * Adds no keys of its own; it differs from its parent only in its class key.
	 */
	public FastaNgsImportParams(AlgoParameters algoParameters)
	{
		super(algoParameters);
	}

	@Override
	public String getClassKey()
    {
	    return "FastaNgsImportParams";
    }
}
