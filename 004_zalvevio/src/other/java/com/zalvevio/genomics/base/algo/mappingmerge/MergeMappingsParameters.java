/*
 * Parameter set for the merge with a single key, the output mode, which chooses between a reads
 * track and a stand-alone read mapping and defaults to TRACK. The key is registered in a
 * KeyContainer that supplies defaults, key names and history enrichment. Validation reports the
 * mode as missing when it is null.
 */
package com.zalvevio.genomics.base.algo.mappingmerge;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class MergeMappingsParameters extends AlgoParametersInterpreter {

	/**
	 * MergeReadMappings.alignParametersToChannelUse overwrites this value when exactly one output
	 * channel is connected.
	 */
	public final EnumKey<ReadMappingParameters.OutputMode> outputMode = Keys.newEnumKey(this, "outputMode", ReadMappingParameters.OutputMode.class)
			.withOptionKey("output-mode")
			.labelled("Output mode")
			.describedAs("Output may be given as a single reads track, or as a set of stand-alone read mapping objects with reference and consensus sequences")
			.defaultsTo(ReadMappingParameters.OutputMode.TRACK)
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	/**
	 * Only keys listed here are reported, reset and written to history, so any new key must be
	 * added here as well.
	 */
	private final KeyContainer keys = new KeyContainer(outputMode);

	public MergeMappingsParameters(AlgoParameters aps) {
		super(aps);
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public void validateInner(ParameterValidationHandler ph, ApplicationContext ac, Activity a) throws InterruptedException {
		if (outputMode.get() == null)
			ph.postMissingParameter(outputMode);
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	public void enrichHistoryEntry(HistoryEntry entry) {
		keys.enrichHistoryEntry(entry);
	}

	public String getClassKey() {
		return "MergeMappingsParameters";
	}

}
