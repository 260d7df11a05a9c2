package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;

/**
 * Parameter class for the workflow control algorithms that skips validation of runtime keys. 
 */
public abstract class ControlParameters extends AlgoParametersInterpreter {
	
	/**
	 * Specific group for parameters that are necessary for running the control algorithm but
	 * normally not used in configuration of it.
	 */
	public static final ParameterGroup RUNTIME = ParameterGroup.HIDDEN_IN_WIZARD;
	/**
	 * Runtime keys are unlocked by default.
	 */
	protected static final boolean RUNTIME_DEFAULT_UNLOCKED = true;
	/**
	 * Runtime keys that can also be configured are unlocked by default.
	 */
	protected static final boolean RUNTIME_AND_CONFIGURABLE_DEFAULT_UNLOCKED = true;
	/**
	 * Passed to ignoreAtRuntime for keys that are configured in the workflow but not asked for
	 * again when the workflow is run.
	 */
	protected static final boolean SKIP_FROM_RUNTIME_WIZARD = true;
	/**
	 * Readable name for a setting that is not unlocked.
	 */
	protected static final boolean LOCKED = false;
	/**
	 * Keys affecting the structure of the workflow are always locked.
	 */
	protected static final boolean ALWAYS_LOCKED_AFFECTING_STRUCTURE = true;
	/**
	 * Keys that do not influence the structure of the workflow but are still always locked.
	 */
	protected static final boolean ALWAYS_LOCKED_BASED_ON_OPINION = true;
	/**
	 * Labels are not editable.
	 */
	protected static final boolean EDITABLE_LABELS = false;
	
	/**
	 * The wrapped parameters hold the values that every key reads from and writes to.
	 */
	public ControlParameters(
			AlgoParameters parameters) {
		super(parameters);
	}

	/**
	 * This method is overridden. It only validates the non runtime keys.
	 * It is possible to differentiate between runtime keys and non runtime keys
	 * by observing the group. All runtime keys are in the {@link #RUNTIME} group.
	 */
	@Override
	protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
		Collection<Key<?>> keyObjects = getKeyObjects();
		for (Key<?> key: keyObjects) {
			// Compared by identity with RUNTIME, which is ParameterGroup.HIDDEN_IN_WIZARD. Any key
			// placed in that group skips validation here, whether or not it is used at runtime.
			if (RUNTIME == key.getGroup()) {
				continue;
			}
			key.validateCurrent(validatorHandler, applicationContext);
		}
	}
	
}
