/*
 * Describes an algorithm offered as a guide executable. Implementers supply the action class key,
 * the algo factory and the input restrictor. Defaults provide shared instances for the populator
 * and parameter tweaks, a wizard step that passes through, save-step keys gathered from the
 * interpreters, and help chosen by whether an action key exists.
 */
package com.zalvevio.api.clc.workflow.guide;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.guide.help.WorkflowGuideAlgoHelp;
import com.zalvevio.api.clc.workflow.guide.parametertweak.algo.AlgoParameterUserTweaks;
import com.zalvevio.api.clc.workflow.guide.parametertweak.algo.AlgoParameterUserTweaksContext;
import com.zalvevio.api.clc.workflow.guide.parametertweak.algo.AlgoWizardStepContext;
import com.zalvevio.api.clc.workflow.guide.parametertweak.algo.NullAlgoParameterUserTweaks;
import com.zalvevio.api.clc.workflow.guide.populate.algo.AlgoPopulator;
import com.zalvevio.api.clc.workflow.guide.populate.algo.NullAlgoPopulator;
import com.zalvevio.api.clc.workflow.guide.refdata.WorkflowGuideReferenceDataSet;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface WorkflowGuideAlgo extends WorkflowGuideExecutable {
	String getAlgoActionClassKey();

	/**
	 * The class key of the algo action to use to determine if the current license
	 * allows running the algo. Will default to the result from
	 * {@linkplain #getAlgoActionClassKey()}.
	 * 
	 * @return The algo action class key to use for determining execution licensing
	 */
	default String getAlgoActionClassKeyForLicenseCheck() {
		return getAlgoActionClassKey();
	}

	Algo createAlgo(ApplicationContext applicationContext);

	MultiSelectRestrictor createInputRestrictor(AlgoAction.WarningReceptor warningReceptor);

	default AlgoPopulator getPopulator() {
		// Returns a shared instance rather than null, so callers can use the result without
		// checking.
		return NullAlgoPopulator.NULL_INSTANCE;
	}

	default AlgoParameterUserTweaks getParameterUserTweaks(AlgoParameters tweakAlgoParameters,
			AlgoParameters algoParameters, AlgoParameterUserTweaksContext context) {
		return NullAlgoParameterUserTweaks.NULL_INSTANCE;
	}

	default ClcWizardStepModel getWizardStep(AlgoParameters parameters, ClcWizardStepModel nextStep,
			AlgoWizardStepContext context) {
		// Adds no wizard step of its own; the given next step is returned as is, so the step chain
		// is unchanged.
		return nextStep;
	}

	/**
	 * Will by default concatenate the keys of all interpreters.
	 * 
	 * @param interpreters
	 *            The interpreters whose keys are collected.
	 * @return The keys of all interpreters.
	 */
	default Collection<Key<?>> getKeysForSaveStep(Collection<? extends AlgoParametersInterpreter> interpreters) {
		// Keys are appended in interpreter order, so a key shared by two interpreters appears
		// twice, and an empty collection yields an empty list.
		Collection<Key<?>> result = new ArrayList<>();
		for (AlgoParametersInterpreter interpreter : interpreters) {
			result.addAll(interpreter.getKeyObjects());
		}
		return result;
	}

	default KeyChecker createKeyCheckerForSaveStep(Collection<? extends AlgoParametersInterpreter> interpreters,
			ApplicationContext applicationContext) {
		// Only the first interpreter builds the checker; an empty collection makes next() throw
		// NoSuchElementException, so at least one interpreter is required.
		AlgoParametersInterpreter interpreter = interpreters.iterator().next();
		return interpreter.createKeyChecker(applicationContext);
	}

	default WorkflowGuideReferenceDataSet getReferenceDataSet() {
		// Returns null by default, so callers must allow for a missing reference data set.
		return null;
	}

	default List<? extends String> getReferenceDataWorkflowRoles() {
		// No roles by default; the returned empty list is immutable.
		return Collections.emptyList();
	}

	default WorkflowGuideAlgoHelp getHelp() {
		// For example, an algo whose action class key is set gets ACTION help, while one that
		// returns a null key gets GUIDE.
		return getAlgoActionClassKey() != null ? WorkflowGuideAlgoHelp.ACTION : WorkflowGuideAlgoHelp.GUIDE;
	}
}
