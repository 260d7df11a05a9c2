/*
 * Exposes every parameter of an algorithm on a workflow element. For each parameter key it records
 * the parameter's short description as its display name and one shared role, then hands both maps
 * to the element.
 */
package com.zalvevio.api.clc.base.workflow.modify;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.HashMap;
import java.util.Map;

public class WorkflowBeanUtils
{
	public static void exposeAndUnlockAllParameters(WorkflowElementBean workflowElement, AlgoParameters algoParameters)
	{
		// Uses the ENDUSER role for every parameter.
		exposeAndSetAllRolesOnAllParameters(workflowElement, algoParameters, WorkflowRole.ENDUSER);
	}
	
	public static void exposeAndSetAllRolesOnAllParameters(WorkflowElementBean workflowElement, AlgoParameters algoParameters, WorkflowRole role)
	{
		Map<String, Parameter<?>> map;
		map = algoParameters.asMap();
		
		Map<String, String> parameterNames;
		parameterNames = new HashMap<>();
		Map<String, WorkflowRole> parameterRoles;
		parameterRoles = new HashMap<>();
		
		// Both maps get exactly the keys of asMap; e.g. keys a and b give names {a: short
		// description of a, b: short description of b} and roles {a: role, b: role}.
		for (Map.Entry<String, Parameter<?>> entry : map.entrySet())
		{
			final String key;
			key = entry.getKey();
			final Parameter<?> value;
			value = entry.getValue();
			final String name;
			name = value.getShortDescription();
			parameterNames.put(key, name);
			parameterRoles.put(key, role);
		}
		
		// An empty parameter set still sets two empty maps on the element.
		workflowElement.setParameterNames(parameterNames);
		workflowElement.setParameterByRole(parameterRoles);
	}
}
