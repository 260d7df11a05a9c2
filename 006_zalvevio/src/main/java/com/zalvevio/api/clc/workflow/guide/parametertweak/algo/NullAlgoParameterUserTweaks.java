/*
 * Empty tweak set exposing no keys; NULL_INSTANCE is a shared stateless instance. Callers are
 * expected to check getKeys() for emptiness first, since createKeyChecker() and apply() both throw
 * UnsupportedOperationException.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;

import java.util.Collections;
import java.util.List;

public class NullAlgoParameterUserTweaks implements AlgoParameterUserTweaks
{
	public final static AlgoParameterUserTweaks NULL_INSTANCE = new NullAlgoParameterUserTweaks();

	@Override
	public List<? extends Key<?>> getKeys() {
		return Collections.emptyList();
	}

	@Override
	public KeyChecker createKeyChecker() {
		throw new UnsupportedOperationException("Did not expect this to be called when there are no keys");
	}

	@Override
	public boolean apply() {
		throw new UnsupportedOperationException("Did not expect this to be called when there are no keys");
	}

}
