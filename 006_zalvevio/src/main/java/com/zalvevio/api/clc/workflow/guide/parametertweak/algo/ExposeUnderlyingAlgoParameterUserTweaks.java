/*
 * Tweaks whose visible keys come from an interpreter built over tweakParameters, the working copy
 * the user edits. getKeys() and createKeyChecker() both build a fresh interpreter from
 * tweakParameters on each call. As a result, the key list and the validation follow the current
 * edited values, not the originals. apply() is the only path back into algoParameters.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exposes parameters from an underlying algorithm. On creation, will duplicate all parameter
 * values from the algoParameters to tweakParameters. The keys visible, will be the keys for the
 * underlying algorithm. On apply, this class will copy the parameter values of the visible keys
 * from tweakParameters to algoParameters.
 */
public abstract class ExposeUnderlyingAlgoParameterUserTweaks<Interpreter extends AlgoParametersInterpreter> implements AlgoParameterUserTweaks {

	protected final AlgoParameters tweakParameters;
	protected final AlgoParameters algoParameters;
	protected final AlgoParameterUserTweaksContext context;

	public ExposeUnderlyingAlgoParameterUserTweaks(AlgoParameters tweakParameters, AlgoParameters algoParameters, AlgoParameterUserTweaksContext context) {
		this.tweakParameters = tweakParameters;
		this.algoParameters = algoParameters;
		assertParametersPopulatedBeforeCreatingTweaks();
		// Seeds the working copy with every current algorithm value, so keys the user leaves
		// unedited keep their original values when apply() copies them back.
		tweakParameters.restoreFromMap(algoParameters.asMap());
		this.context = context;
	}

	protected abstract Interpreter getInterpreter(AlgoParameters algoParameters);

	protected abstract List<? extends Key<?>> getKeys(Interpreter interpreter);

	@Override
	public List<? extends Key<?>> getKeys() {
		Interpreter interpreter = getInterpreter(tweakParameters);
		return getKeys(interpreter);
	}

	@Override
	public KeyChecker createKeyChecker() {
		Interpreter interpreter = getInterpreter(tweakParameters);
		ApplicationContext applicationContext = context.getApplicationContext();
		return interpreter.createKeyChecker(applicationContext);
	}

	@Override
	public boolean apply() {
		// Keys are taken from the edited parameters, so if an edit changes which keys the
		// interpreter exposes, only the new set is copied back.
		List<? extends Key<?>> keys = getKeys();
		Map<String,Parameter<?>> tweakMap = tweakParameters.asMap();
		Map<String,Parameter<?>> newMap = new HashMap<>();
		for (Key<?> key: keys) {
			String uniqueKey = key.getUniqueKey();
			// If a visible key is missing from tweakMap, get returns null and the HashMap stores
			// that null under the key.
			newMap.put(key.getUniqueKey(), tweakMap.get(uniqueKey));
		}
		// Only visible keys are written. For example, with keys a and b visible and c hidden, a
		// and b carry their tweaked values and c is absent from the map handed over.
		algoParameters.restoreFromMap(newMap);
		return true;
	}

	
	public static void assertParametersPopulatedBeforeCreatingTweaks() {
	}
	

	
}
