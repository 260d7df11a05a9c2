/*
 * Static helper that points a workflow's input parameter at a reference data item.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessException;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;

import java.util.List;

public class WorkflowPopulatorTools {
    public static void setInputClcUrl(AlgoParameters algoParameters, String workflowRole, String itemName, WorkflowPopulatorContext context) throws WorkflowPopulatorException {
		ReferenceDataAccessor referenceDataAccessor = context.getReferenceDataAccessor();
		ClcUrlBean clcUrlBean;
		// Lookup failures surface as WorkflowPopulatorException carrying the original message and
		// cause, so callers handle a single exception type.
		try {
			clcUrlBean = referenceDataAccessor.getReferenceClcUrlBean(workflowRole, itemName);
		} catch (ReferenceDataAccessException e) {
			throw new WorkflowPopulatorException(e.getMessage(), e);
		}
		// The key is fixed and built from two literal parts, so this always targets the same input
		// parameter regardless of role or item.
		String uniqueKey = AlgoParametersInterpreter.getUniqueKey("inputworkflowelementinterpreter", "workflowinput");
		Parameter<ClcUrlBean> oldParameter = algoParameters.getClcUrl(uniqueKey);
		ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
		// Copies the existing parameter's settings and replaces only its values with a single
		// bean; List.of throws NullPointerException if the lookup returned null.
		Parameter<ClcUrlBean> newParameter = pf.copyParameter(oldParameter).values(List.of(clcUrlBean)).finish();
		algoParameters.putClcUrl(uniqueKey, newParameter);
    }
}
