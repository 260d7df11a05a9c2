/*
 * Adapts a generic AlgoParameters object for the PCA algo. Listing keys, resetting to defaults and
 * enriching history entries all delegate to one KeyContainer owned by this instance.
 */
package com.zalvevio.plugins.rnaseq.algo.pca;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class PrincipalComponentAnalysisAlgoParameters extends AlgoParametersInterpreter
{

	/**
	 * Single source for key names, key objects, defaults and history details, so these stay
	 * consistent with each other.
	 */
	private final KeyContainer keys = new KeyContainer();

	public PrincipalComponentAnalysisAlgoParameters(AlgoParameters parameters)
	{
		super(parameters);

	}

	public Set<String> getKeys()
	{
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return keys.getKeys();
	}

    @Override
	public void setToDefault()
	{
		keys.setToDefault();
	}
	
	/**
	 * Fixed identifier string, independent of the wrapped parameters.
	 */
	public String getClassKey()
	{
        return "com.zalvevio.plugins.rnaseq.algo.pca.PrincipalComponentAnalysisAlgoParameters";
	}

	public void enrichHistoryEntry(HistoryEntry argHistoryEntry)
	{
		keys.enrichHistoryEntry(argHistoryEntry);

	}

}
