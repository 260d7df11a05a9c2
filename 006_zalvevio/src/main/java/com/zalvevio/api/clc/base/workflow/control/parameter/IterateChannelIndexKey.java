/*
 * Integer key whose values are read from, and written to, the integer parameter stored under its
 * unique key. It is built through newKey, which returns a builder, and the builder's done, and it
 * cannot exist without a channel count key. Single values go through write and lists through
 * writeAll; both replace the stored parameter and use the 0 to MAX_CHANNEL_COUNT value definition.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;

import java.util.List;

/**
 * Key implementation for the sole purpose of storing the possible indices dynamically.
 */
public class IterateChannelIndexKey extends AbstractKey<Integer> implements IntegerKey {

	private static final int MIN = 0;
	private static final int MAX = ControlAlgoInternalUtils.MAX_CHANNEL_COUNT;
	/**
	 * Never null after construction, because the constructor rejects a builder without one.
	 */
	private final IntegerKey channelCountKey;

	IterateChannelIndexKey(IterateChannelIndexKeyBuilder builder) {
		super(Integer.class, builder);
		IntegerKey channelCountKey = builder.getChannelCountKey();
		// Thrown when channelCountKey was not called on the builder before done.
		if (channelCountKey == null) {
			throw new IllegalStateException("A channel count key must have been set");
		}
		this.channelCountKey = channelCountKey;
	}

	public IntegerKey getChannelCountKey() {
		return channelCountKey;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Integer get() {
		// The stored parameter is not typed, so the value is cast to Integer.
		return (Integer) this.parameters.getIntegerParameter(uniqueKey).getValue();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Integer> getAll() {
		return (List<Integer>) this.parameters.getIntegerParameter(uniqueKey).getValues();
	}

	@Override
	public Integer getMin() {
		return MIN;
	}
	
	@Override
	public Integer getMax() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	protected void write(Integer value) {
		// Builds a value definition for 0 to 10 and stores a new parameter under the unique key in
		// place of the old one.
		ParameterValueDefinition<Integer> def = pf.createIntegerParameterValueDefinition(MIN, MAX);
		Parameter<Integer> integerParameter = pf.createIntegerParameter(option, shortDescription, longDescription, def, isMandatory, value);
		parameters.putIntegerParameter(uniqueKey, integerParameter);
	}
	
	/**
	 * Replaces the stored parameter with one holding the provided values. It does not check that the values are in the permitted range.
	 */
	protected void writeAll(List<Integer> values) {
		ParameterValueDefinition<Integer> def = pf.createIntegerParameterValueDefinition(MIN, MAX);
		Parameter<Integer> integerParameter = pf.createIntegerParameter(option, shortDescription, longDescription, def, isMandatory, values);
		parameters.putIntegerParameter(uniqueKey, integerParameter);
	}

	/**
	 * Kick start method for creating the key.
	 */
	public static IterateChannelIndexKeyBuilder newKey(AlgoParametersInterpreter interpreter, String localKey) {
		// Callers go on to set channelCountKey on the returned builder and call done.
		return new IterateChannelIndexKeyBuilder(interpreter, localKey);
	};
	
}
