/*
 * Dynamic token key built from a DynamicTokenKeyBuilder. Both the known-values check and the value
 * lookup are delegated to the strategy. Captions go through the inherited userFormatter and
 * descriptions through the builder's description mapper. The value pattern is StringKey.ANY and
 * does not depend on the strategy's list.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;
import java.util.regex.Pattern;

public class DynamicTokenKeyImpl extends AbstractStringKey implements DynamicTokenKey {

	final Mapper<String, String> descriptionMapper;
	final DynamicTokenKeyStrategy strategy;
	
	DynamicTokenKeyImpl(DynamicTokenKeyBuilder builder) {
		super(builder);
		descriptionMapper = builder.descriptionMapper;
		// The check runs after super(builder), so a missing strategy fails here with
		// IllegalStateException rather than later inside areValuesKnown or getValues.
		if (builder.strategy == null) {
			throw new IllegalStateException("A strategy for token keys must be set");
		}
		strategy = builder.strategy;
	}

	@Override
	public boolean areValuesKnown(DynamicTokenKeyInput input) {
		return strategy.areValuesKnown(input);
	}
	
	@Override
	public List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException {
		return strategy.getValues(input);
	}

	@Override
	public String getCaptionFor(String value) {
		return userFormatter.getMappingOf(value);
	}

	@Override
	public String getDescriptionFor(String value) {
		return descriptionMapper.getMappingOf(value);
	}
	
	@Override
	public Pattern getValuePattern() {
		return StringKey.ANY;
	}
	
	@Override
	public String getValuePatternDescription() {
		return "Any string";
	}

}
