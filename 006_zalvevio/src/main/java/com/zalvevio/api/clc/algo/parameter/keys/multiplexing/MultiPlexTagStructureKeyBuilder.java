/*
 * Collects settings for a MultiPlexTagStructureKey and creates it in done, which passes the
 * builder itself to the key constructor. The mate flag, tag context and validator are
 * package-private so that constructor can read them. Unless they are set, a key gets mate false,
 * the default tag context and no validator, and with no validator the extra structure validation
 * is skipped.
 */
package com.zalvevio.api.clc.algo.parameter.keys.multiplexing;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.clc.util.multiplexing.DefaultMultiPlexingTagContext;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagContext;

import java.util.Arrays;

/**
 * Builder for Multi-plexing tag structure key.
 */
public class MultiPlexTagStructureKeyBuilder extends AbstractKeyBuilder<String, MultiPlexTagStructureKeyBuilder> {

	boolean mate = false;
	MultiPlexingTagContext tagContext = DefaultMultiPlexingTagContext.DEFAULT_INSTANCE;
	MultiPlexTagStructureKeyValidator validator = null;

	public MultiPlexTagStructureKeyBuilder(AlgoParameters algoParameters, String uniqueKey) {
		super(algoParameters, uniqueKey);
		userFormatter(MapperTools.idMapper()); // keep the user string unchanged
	}

	public MultiPlexTagStructureKeyBuilder(AlgoParametersInterpreter algoParametersInterpreter, String localKey) {
		// Resolves the interpreter's local key to its unique key within the interpreter's
		// parameters before delegating to the main constructor.
		this(algoParametersInterpreter.getAlgoParameters(), algoParametersInterpreter.getUniqueKey(localKey));
	}

	public MultiPlexTagStructureKeyBuilder mate(boolean in_mate) {
		mate = in_mate;
		return this;
	}

	public MultiPlexTagStructureKeyBuilder tagContext(MultiPlexingTagContext in_context) {
		tagContext = in_context;
		return this;
	}

	/** Optional validator */
	public MultiPlexTagStructureKeyBuilder validator(MultiPlexTagStructureKeyValidator in_validator) {
		validator = in_validator;
		return this;
	}

	@Override
	public MultiPlexTagStructureKeyBuilder defaultsTo(String... defaultValues) {
		// Clones the varargs array because Arrays.asList writes through to it, so later changes to
		// the caller's array stay out of the defaults.
		setDefaultValues(Arrays.asList(defaultValues.clone()));
		return this;
	}

	@Override
	public MultiPlexTagStructureKey done() {
		return new MultiPlexTagStructureKey(this);
	}
}
