/*
 * Declares the box plot's single user parameter: an enum key choosing which SampleData values to
 * plot, shown in a "Values to analyze" group under a top-level group and defaulting to
 * SampleData.ORIGINAL. The interpreter wraps a given AlgoParameters object, and every key query,
 * default reset and history enrichment goes through one KeyContainer holding that key.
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

/**
 * Parameters for box plot algorithm.
 * 
 */
public class BoxPlotAlgoParameters extends AlgoParametersInterpreter {
	public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("boxplot-analysis-parameters", "Set parameters");
	public final ParameterGroup valuesGroup = ParameterGroup.childOf(topGroupAnalysis, "Values to analyze");
	public final EnumKey<SampleData> transformData = Keys.newEnumKey(this, "transformData", SampleData.class)
			.withOptionKey("values-to-analyze").labelled("Values to analyze").inGroup(valuesGroup)
			.describedAs("Transforms expression levels").defaultsTo(SampleData.ORIGINAL).done();

	/**
	 * Every key declared above has to be listed here; a key left out is not returned by getKeys,
	 * reset by setToDefault or written into history.
	 */
	private final KeyContainer keys = new KeyContainer(new Key<?>[] { transformData });

	public BoxPlotAlgoParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public String getClassKey() {
		return "BoxPlotAlgoParameters";
	}

	public void enrichHistoryEntry(HistoryEntry hist){
		keys.enrichHistoryEntry(hist);
	}
}
