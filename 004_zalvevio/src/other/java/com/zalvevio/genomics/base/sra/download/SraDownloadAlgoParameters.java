/*
 * Declares the settings of an SRA download as typed parameter keys bound to an AlgoParameters
 * store, grouped under a top-level settings group with an import sub-group. Each key is built
 * through a fluent builder chain. The constructor then gathers the keys into a KeyContainer, which
 * setToDefault uses to reset them together. Field initializers run in textual order before the
 * constructor body, so the groups exist before the keys that reference them, and all keys exist
 * before the container is built.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;

public final class SraDownloadAlgoParameters extends AlgoParametersInterpreter {

	public final KeyContainer keys;
	
	public final ParameterGroup step = ParameterGroup.topLevel("settings",
			"Set Parameters");

	/**
	 * Created after step and uses it as its parent; moving this above step would pass null.
	 */
	public final ParameterGroup importSettings = ParameterGroup.childOf(step,
			"Import Settings");

	public final BooleanKey discardQualityScores = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys
			.newBooleanKey(this, "discard-quality")
			.describedAs(
					"Quality scores are used in applications such as SNP detection. "
							+ "Discarding quality scores saves disk space, but is not generally recommended."))
			.labelled("Discard quality scores")).inGroup(importSettings))
			.defaultsTo(Boolean.valueOf(false))).done();

	public final BooleanKey discardReadNames = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys
			.newBooleanKey(
					this,
					"discard-read-names")
			.describedAs(
					"For high-throughput sequencing data, the naming of the individual reads is often irrelevant."))
			.labelled("Discard read names")).inGroup(importSettings))
			.defaultsTo(Boolean.valueOf(false))).done();

	/**
	 * Mandatory, yet its default is the empty string.
	 */
	public final StringKey runs = ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this,
			"run-settings").mandatory()).defaultsTo("")).done();
	
	/**
	 * The default is read from NcbiQueryBuilder each time an instance is created, not once per
	 * class.
	 */
	public final StringKey ncbiApiKey = ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys
			.newStringKey(this, "ncbi-api-key")
			.describedAs("API key used for calling NCBI E-Utilities."))
			.optional())
			.defaultsTo(NcbiQueryBuilder.getApiKey())).done();

	public final BooleanKey asperaEnabled = ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "enable-aspera")
			.optional())
			.defaultsTo(Boolean.valueOf(false)))
			.describedAs("Enables Aspera download when available")).done();

	/**
	 * Built with defaultsToNull instead of a numeric default, unlike the boolean keys, which
	 * default to false.
	 */
	public final IntegerKey speedLimit = ((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "aspera-limit")
			.describedAs("The speed limit, in  Mb/s, for downloads using Aspera. Requires '--enable-aspera true'. Mac and Linux only."))
			.optional())
			.defaultsToNull()).done();
	
	public SraDownloadAlgoParameters(AlgoParameters parameters) {

		super(parameters);
		// Listing all six keys here is what ties them to setToDefault; a key added as a field but
		// left out of this array would not be reset.
		keys = new KeyContainer(new Key[] { discardQualityScores, discardReadNames, runs, ncbiApiKey, asperaEnabled, speedLimit });
		
	}

	@Override
	public void setToDefault() {
		
		keys.setToDefault();
		
	}
	
	public String getClassKey() {

		return "SraDownloadAlgoParameters";
		
	}

	/**
	 * Includes the two discard keys through their own toString, and runs and ncbiApiKey through
	 * their values; asperaEnabled and speedLimit do not appear.
	 */
	@Override
	public String toString() {
		return "discardQualityScores=[" + discardQualityScores +
				"];discardReadNames=[" + discardReadNames +
				"];runs=[" + runs.get() +
				"];ncbiApiKey=[" + ncbiApiKey.get() + "]";
	}

}
