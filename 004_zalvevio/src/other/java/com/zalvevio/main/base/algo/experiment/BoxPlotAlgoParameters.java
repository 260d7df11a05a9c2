/*
 * Declares the single user-set parameter of a box plot analysis, a choice of which sample values
 * to analyze, placed in a "Values to analyze" group under a top-level group. Key lookup, reset to
 * defaults and history recording are all passed to one key container that holds only this key.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.Collection;
import java.util.Set;

public class BoxPlotAlgoParameters extends AlgoParametersInterpreter
{
	public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel( "boxplot-analysis-parameters", "Set parameters" );
	public final ParameterGroup valuesGroup = ParameterGroup.childOf( topGroupAnalysis, "Values to analyze" );
	/**
	 * Defaults to the original values and is read from the wrapped parameter set under the
	 * "values-to-analyze" option key.
	 */
	public final  EnumKey<SampleData> transformData = Keys
		.newEnumKey( this, "transformData", SampleData.class )
		.withOptionKey( "values-to-analyze" )
		.labelled( "Values to analyze" )
		.inGroup( valuesGroup )
		.describedAs( "Transforms expression levels" ).defaultsTo( SampleData.ORIGINAL )
		.done();

	/**
	 * Any new key must also be added here, or it is left out of getKeys, setToDefault and history
	 * entries.
	 */
	private final KeyContainer keys = new KeyContainer( transformData );

	public BoxPlotAlgoParameters(final AlgoParameters p )
	{
		super( p );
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
	 * Fixed identifier string for this parameter class.
	 */
	public String getClassKey()
	{
		return "BoxPlotAlgoParameters";
	}

	public void enrichHistoryEntry( final HistoryEntry entry )
	{
		keys.enrichHistoryEntry( entry );
	}
}
