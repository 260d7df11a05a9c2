/*
 * Collects the settings for a dynamic token key (a description mapper, a value strategy and
 * default values) and passes itself to DynamicTokenKeyImpl in done(), which reads these
 * package-visible fields directly. The strategy starts unset. It must be set through strategy() or
 * copied from an existing key before done(), because the key's constructor rejects a null
 * strategy.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Arrays;

public class DynamicTokenKeyBuilder extends AbstractKeyBuilder<String,DynamicTokenKeyBuilder> {

	/**
	 * Used by the built key's getDescriptionFor. Left unchanged, it is the mapper from
	 * MapperTools.toStringMapper().
	 */
	Mapper<String, String> descriptionMapper = MapperTools.toStringMapper();
	DynamicTokenKeyStrategy strategy;
	
	public DynamicTokenKeyBuilder(AlgoParametersInterpreter interpreter, String localKey) {
		this(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
	}
	
	public DynamicTokenKeyBuilder(AlgoParameters parameters, String uniqueKey) {
		super(parameters, uniqueKey);
	}
	
	/**
	 * Creates a builder copying the settings of the given key, including its description mapper and strategy.
	 */
	public DynamicTokenKeyBuilder(DynamicTokenKey copyKey) {
		super(copyKey, DynamicTokenKeyImpl.class);
		// The cast relies on copyKey being a DynamicTokenKeyImpl, the same class handed to the
		// super constructor.
		DynamicTokenKeyImpl castCopyKey = (DynamicTokenKeyImpl) copyKey;
		descriptionMapper = castCopyKey.descriptionMapper;
		strategy = castCopyKey.strategy;
	}
	
	public DynamicTokenKeyBuilder descriptionMapper(Mapper<String, String> descriptionMapper) {
		this.descriptionMapper = descriptionMapper;
		return this;
	}
	
	public DynamicTokenKeyBuilder strategy(DynamicTokenKeyStrategy strategy) {
		this.strategy = strategy;
		return this;
	}
	
	@Override
	public DynamicTokenKey done() {
		return new DynamicTokenKeyImpl(this);
	}

	/**
	 * Sets the default values. The given array is copied.
	 */
	@Override public DynamicTokenKeyBuilder defaultsTo(String... defaults) {
		// The varargs array is cloned so that later writes to the caller's array do not reach the
		// stored defaults, since Arrays.asList alone would wrap that array.
		defaultValues = Arrays.asList(defaults.clone());
		return this;
	}

}
