/*
 * Adds a single paired-end flag, defaulting to false, in its own child group of the top group and
 * registers it with the inherited container so it is listed and defaulted together with the base
 * keys.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

/**
 * A general extensible super class representing the parameters used by the algorithm importing NGS files for paired
 * sequence reads from different file formats.
 */
public class NgsImportParamsPaired extends NgsImportParamsInterpreter
{
	protected final ParameterGroup pairedReadGroup = ParameterGroup.childOf(topGroup, "Paired read information");

	public final BooleanKey pairedEndReads = Keys.newBooleanKey(this, "pairedEndReads")//
			.withOptionKey("paired-reads")//
			.defaultsTo(false)//
			.labelled("Paired-end reads")//
			.describedAs("Paired-end reads")//
			.inGroup(pairedReadGroup)//
			.done();

	public NgsImportParamsPaired(AlgoParameters algoParameters)
	{
		super(algoParameters);
		// Without this call the flag would exist as a field but be missing from getKeyObjects and
		// getKeys.
		keys.addKeys(pairedEndReads);
	}

	@Override
	public String getClassKey()
	{
		return "NgsImportParamsPaired";
	}

}
