/*
 * Holds algorithm parameters together with lock roles keyed by name and a name-to-name map. The
 * constructor stores the maps exactly as passed, without copying, so the getters return the
 * caller's own maps.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Map;

public final class WorkflowConfigurationObject
{
	/**
	 * Each name in this map has a WorkflowRole; getLocking returns it unchanged.
	 */
	private final Map<String, WorkflowRole> lockInfo;

	private final AlgoParameters parameters;

	private final Map<String, String> parameterNames;

	public WorkflowConfigurationObject(Map<String, WorkflowRole> lockInfo, AlgoParameters parameters, Map<String, String> parameterNames)
	{
		this.lockInfo = lockInfo;
		this.parameters = parameters;
		this.parameterNames = parameterNames;
	}

	public Map<String, String> getParameterNames()
	{
		return parameterNames;
	}

	public AlgoParameters getParameters()
	{
		return parameters;
	}

	public Map<String, WorkflowRole> getLocking()
	{
		return lockInfo;
	}
}
