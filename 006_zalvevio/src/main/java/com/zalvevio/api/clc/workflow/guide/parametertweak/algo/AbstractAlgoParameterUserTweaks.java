/*
 * Base for user tweaks that edit a separate tweak parameter set alongside the algorithm's own
 * parameters. Subclasses supply getKeys() and apply(). createKeyChecker() returns an inner checker
 * bound to tweakParameters, and that checker routes enablement and validation back to the
 * overridable isEnabled and validate methods here. A subclass can therefore customise both
 * behaviours by overriding those two methods. The application context is read from the shared
 * context object each time validation runs.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.List;

public abstract class AbstractAlgoParameterUserTweaks implements AlgoParameterUserTweaks {

	protected final AlgoParameters tweakParameters;
	protected final AlgoParameters algoParameters;

	protected final AlgoParameterUserTweaksContext context;

	public AbstractAlgoParameterUserTweaks(AlgoParameters tweakParameters, AlgoParameters algoParameters, AlgoParameterUserTweaksContext context) {
		this.tweakParameters = tweakParameters;
		this.algoParameters = algoParameters;
		this.context = context;
	}

	/**
	 * Runs validateCurrent on every key from getKeys(), in list order, reporting problems to the
	 * handler; an empty key list reports nothing.
	 */
	protected void validate(ParameterValidationHandler handler, ApplicationContext applicationContext, Activity activity) {
		List<? extends Key<?>> keys = getKeys();
		for (Key<?> key : keys) {
			key.validateCurrent(handler, applicationContext);
		}
	}

	/**
	 * Default hook: every key counts as enabled. Override it to hide keys from the checker.
	 */
	protected boolean isEnabled(Key<?> k) {
		return true;
	}
	
	@Override
	public KeyChecker createKeyChecker() {
		return new AlgoParameterUserTweaksKeyChecker();
	}

	private class AlgoParameterUserTweaksKeyChecker extends CachingKeyChecker {

		public AlgoParameterUserTweaksKeyChecker() {
			super(tweakParameters);
		}

		@Override
		public boolean isEnabled(Key<?> k, AlgoInputSelection input, Activity activity) throws InterruptedException {
			return AbstractAlgoParameterUserTweaks.this.isEnabled(k);
		}

		@Override
		public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
			ApplicationContext applicationContext = context.getApplicationContext();
			AbstractAlgoParameterUserTweaks.this.validate(handler, applicationContext, activity);
		}

	}
}
