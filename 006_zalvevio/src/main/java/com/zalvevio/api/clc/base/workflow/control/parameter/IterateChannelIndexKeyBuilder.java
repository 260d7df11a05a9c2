/*
 * Collects the usual key settings from AbstractKeyBuilder plus the channel count key that
 * IterateChannelIndexKey needs. channelCountKey must be called before done, or the key's
 * constructor throws IllegalStateException. Each setter returns the builder so that calls can be
 * chained.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;

import java.util.Arrays;

public class IterateChannelIndexKeyBuilder extends AbstractKeyBuilder<Integer, IterateChannelIndexKeyBuilder> {

	private IntegerKey channelCountKey;
	
	protected IterateChannelIndexKeyBuilder(AlgoParameters parameters, String uniqueKey) {
		super(parameters, uniqueKey);
	}

	public IterateChannelIndexKeyBuilder(AlgoParametersInterpreter interpreter, String localKey) {
		// The unique key is derived from the interpreter's local key, and the values are stored in
		// the interpreter's parameters.
		this(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
	}
		
	public IntegerKey getChannelCountKey() {
		return channelCountKey;
	}
	
	public IterateChannelIndexKeyBuilder channelCountKey(IntegerKey channelCountKey) {
		this.channelCountKey = channelCountKey;
		return this;
	}

	@Override
	public IterateChannelIndexKeyBuilder defaultsTo(Integer... defaultValues) {
		// Stores the varargs as a fixed-size list view and returns the builder for chaining.
		this.defaultValues = Arrays.asList(defaultValues);
		return this;
	};

	@Override
	public IterateChannelIndexKey done() {
		return new IterateChannelIndexKey(this);
	}
}
