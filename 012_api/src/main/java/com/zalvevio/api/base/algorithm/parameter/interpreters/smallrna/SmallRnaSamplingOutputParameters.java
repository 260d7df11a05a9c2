/*
 * Holds four on/off output choices for small RNA sampling as boolean keys bound to this
 * interpreter, which wraps the AlgoParameters given to the constructor. A KeyContainer gathers the
 * keys so resetting, listing and naming are done for all four at once. Typed getters and setters
 * read and write each one, and isValid checks that at least one output is chosen.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class SmallRnaSamplingOutputParameters extends AlgoParametersInterpreter {
	
	private static final String KEY_CREATE_SAMPLE = "Create sample";
	private static final String KEY_CREATE_REPORT = "Create report";
	private static final String KEY_CREATE_TRIM_DISCARDED_READS_LIST = "Create list of discarded reads";
	private static final String KEY_CREATE_NON_SAMPLED_TRIMMED_READS_LIST = "Create list of non-sampled reads";
	
	/**
	 * Sample and report default to true and both read lists to false, so a freshly defaulted
	 * instance passes isValid. The string passed to newBooleanKey is the key id; the constant
	 * supplies description and label.
	 */
	public final BooleanKey keyCreateSample = Keys.newBooleanKey(this, "create-sample")
			.defaultsTo(Boolean.valueOf(true))
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.describedAs(KEY_CREATE_SAMPLE)
			.labelled(KEY_CREATE_SAMPLE)
			.done();

	public final BooleanKey keyCreateReport = Keys.newBooleanKey(this, "smallrna-create-report")
			.defaultsTo(Boolean.valueOf(true))
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.describedAs(KEY_CREATE_REPORT)
			.labelled(KEY_CREATE_REPORT)
			.done();

	public final BooleanKey keyCreateTrimDiscardedReads = Keys.newBooleanKey(this, "create-list-of-trim-discarded-reads")
			.defaultsTo(Boolean.valueOf(false))
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.describedAs(KEY_CREATE_TRIM_DISCARDED_READS_LIST)
			.labelled(KEY_CREATE_TRIM_DISCARDED_READS_LIST)
			.done();

	public final BooleanKey keyCreateNonSampledReads = Keys.newBooleanKey(this, "create-list-of-non-sampled-reads")
			.defaultsTo(Boolean.valueOf(false))
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.describedAs(KEY_CREATE_NON_SAMPLED_TRIMMED_READS_LIST)
			.labelled(KEY_CREATE_NON_SAMPLED_TRIMMED_READS_LIST)
			.done();
	
	/**
	 * Declared after the four keys because field initializers run in textual order; placed earlier
	 * it would receive null keys.
	 */
	private KeyContainer container = new KeyContainer(keyCreateSample, keyCreateReport, keyCreateTrimDiscardedReads, keyCreateNonSampledReads);
	
	public SmallRnaSamplingOutputParameters(AlgoParameters params) {
		super(params);
	}

	/**
	 * True when any output is switched on; for example, turning off sample and report while both
	 * lists keep their false defaults makes it false.
	 */
	public boolean isValid() {
		return keyCreateReport.get().booleanValue() ||
			keyCreateSample.get().booleanValue() || 
			keyCreateNonSampledReads.get().booleanValue() || 
			keyCreateTrimDiscardedReads.get().booleanValue();
				
	}

	@Override
	public void setToDefault() {
		container.setToDefault();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return container.getKeys();
	}

	@Override
	public Set<String> getKeys() {
		return container.getKeySet();
	}

	@Override
	public String getClassKey() {
		// Fixed identifier equal to the simple class name.
		return "SmallRnaSamplingOutputParameters";
	}
	
	public boolean getCreateSample() {
		return keyCreateSample.get().booleanValue();
	}
	
	public boolean getCreateReport() {
		return keyCreateReport.get().booleanValue();
	}
	
	public boolean getCreateTrimDiscardedReadsList() {
		return keyCreateTrimDiscardedReads.get().booleanValue();
	}
	
	public boolean getCreateNonSampledTrimmedReadsList() {
		return keyCreateNonSampledReads.get().booleanValue();
	}
	
	public void setCreateSample(boolean create) {
		// The boolean is autoboxed to Boolean for put; the getters unbox it again with
		// booleanValue().
		keyCreateSample.put(create);
	}
	
	public void setCreateReport(boolean create) {
		keyCreateReport.put(create);
	}
	
	public void setCreateTrimDiscardedReadsList(boolean create) {
		keyCreateTrimDiscardedReads.put(create);
	}
	
	public void setCreateNonSampledTrimmedReadsList(boolean create) {
		keyCreateNonSampledReads.put(create);
	}
}
