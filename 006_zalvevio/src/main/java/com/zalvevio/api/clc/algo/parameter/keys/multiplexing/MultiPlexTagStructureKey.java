/*
 * Holds a user-entered multiplex tag structure string as a parameter, together with the mate flag,
 * tag context and optional validator fixed by its builder. Validation runs the inherited checks
 * first. Then, if a validator is present, it parses the first stored value with the tag context
 * and passes each message from the validator on as an inconsistent-parameter report against this
 * key.
 */
package com.zalvevio.api.clc.algo.parameter.keys.multiplexing;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagContext;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;

import java.util.List;

/**
 * Key holding a multiplex tag structure,
 * optionally stored with the mate.
 */
public class MultiPlexTagStructureKey extends AbstractStringKey {

	private final boolean mate;
	private final MultiPlexingTagContext tagContext;
	private final MultiPlexTagStructureKeyValidator validator;

	public MultiPlexTagStructureKey(MultiPlexTagStructureKeyBuilder builder) {
		super(builder);
		this.mate = builder.mate;
		this.tagContext = builder.tagContext;
		this.validator = builder.validator;
	}

	public boolean isMate() {
		return mate;
	}

	public MultiPlexingTagContext getTagContext() {
		return tagContext;
	}

	@Override
	protected void validateAllInner(List<String> ts, ParameterValidationHandler handler, ApplicationContext context) {
		super.validateAllInner(ts, handler, context);
		if (validator == null) {
			return;
		}
		// There is nothing to parse when no value is stored; only the first value is checked
		// below, and any further values never reach the validator.
		if (ts.isEmpty()) {
			return;
		}
		final String s = ts.get(0);
		final MultiPlexingTagListModel tagListModel = MultiPlexingTagListModel.createInstanceFromString(s, tagContext);
		// Adapts the handler to the validator's Target callback; each message it receives becomes
		// one report that names this key alone.
		final Target<String> errorTarget = errorMessage -> {
			handler.postInconsistentParameters(errorMessage, new Key[]{this});
		};
		validator.validate(tagListModel, errorTarget, context);
	}
}
