/*
 * Collects the related keys for a MultiPlexTagValuesKey and creates the key in done, whose
 * constructor reads the package-private fields directly. Each setter returns the builder for
 * chaining, and any key that is never set is passed on as null. Each call to done creates a new
 * key from the current settings.
 */
package com.zalvevio.api.clc.algo.parameter.keys.multiplexing;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;

import java.util.Arrays;

/**
 * Builder for Multi-plexing tag values key.
 */
public class MultiPlexTagValuesKeyBuilder extends AbstractKeyBuilder<String, MultiPlexTagValuesKeyBuilder> {


	MultiPlexTagStructureKey structureKey;
	MultiPlexTagStructureKey mateStructureKey;
	BooleanKey searchBothStrandsKey;
	BooleanKey mismatchTolerantKey;

	public MultiPlexTagValuesKeyBuilder(AlgoParameters algoParameters, String uniqueKey) {
		super(algoParameters, uniqueKey);
	}

	public MultiPlexTagValuesKeyBuilder(AlgoParametersInterpreter algoParametersInterpreter, String localKey) {
		// Resolves the interpreter's local key to its unique key, takes the interpreter's
		// parameters, and then delegates to the main constructor.
		this(algoParametersInterpreter.getAlgoParameters(), algoParametersInterpreter.getUniqueKey(localKey));
	}

	@Override
	public MultiPlexTagValuesKeyBuilder defaultsTo(String... defaultValues) {
		// Clones the array because Arrays.asList is backed by it, so the caller's array can change
		// afterwards without touching the defaults.
		setDefaultValues(Arrays.asList(defaultValues.clone()));
		return this;
	}

	public MultiPlexTagValuesKeyBuilder structuresKey(final MultiPlexTagStructureKey in_structureKey) {
		structureKey = in_structureKey;
		return this;
	}

	public MultiPlexTagValuesKeyBuilder mateStructuresKey(final MultiPlexTagStructureKey in_mateStructureKey) {
		mateStructureKey = in_mateStructureKey;
		return this;
	}

	public MultiPlexTagValuesKeyBuilder searchBothStrandsKey(final BooleanKey in_searchBothStrandsKey) {
		searchBothStrandsKey = in_searchBothStrandsKey;
		return this;
	}

	public MultiPlexTagValuesKeyBuilder mismatchTolerantKey(final BooleanKey in_mismatchTolerantKey) {
		mismatchTolerantKey = in_mismatchTolerantKey;
		return this;
	}

	@Override
	public MultiPlexTagValuesKey done() {
		return new MultiPlexTagValuesKey(this);
	}
}
