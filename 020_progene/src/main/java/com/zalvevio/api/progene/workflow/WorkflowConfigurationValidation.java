/*
 * A contract for judging parameter validation beans, where the filter picks the beans that are not
 * overridden. It also lists the beans that failed and derives the parameters for a workflow
 * element from a given parameter set.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.util.Collection;

public interface WorkflowConfigurationValidation
{
	boolean isValid(AlgoParameterValidationBeans validations, Filter<AlgoParameterValidationBean> notOverriden);

	/**
	 * Takes the same inputs as isValid and returns the individual failing beans instead of a
	 * single verdict.
	 */
	Collection<AlgoParameterValidationBean> getFalseValidations(AlgoParameterValidationBeans validations, Filter<AlgoParameterValidationBean> notOverriden);

	AlgoParameters getParameters(WorkflowElement selectable, AlgoParameters parameters);
}
