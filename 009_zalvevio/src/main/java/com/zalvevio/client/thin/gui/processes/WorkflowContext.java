/*
 * Mutable holder for a workflow's parameter-role map, its current role and a report result, with
 * plain getters and setters and no validation.
 */
package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.qualification.WorkflowRoleCommons;

import java.util.Map;

/**
 * Holds the parameter roles, the current role and the QReport result of a
 * workflow.
 */
public class WorkflowContext {
	private Map<String, WorkflowRole> algoParametersRoleMap;
	private WorkflowRole currentRole;
	private WorkflowRoleCommons qReportResult;

	/**
	 * All three fields start null, so callers using this constructor must null-check the getters.
	 */
	public WorkflowContext() {
		algoParametersRoleMap = null;
		currentRole = null;
		qReportResult = null;
	}

	public WorkflowContext(
			Map<String, WorkflowRole> algoParametersRoleMap,
			WorkflowRole currentRole, WorkflowRoleCommons qReportResult) {
		// Stores the caller's map reference as given, so later changes to that map are seen
		// through the getter.
		this.algoParametersRoleMap = algoParametersRoleMap;
		this.currentRole = currentRole;
		this.qReportResult = qReportResult;
	}

	public Map<String, WorkflowRole> getAlgoParametersRoleMap() {
		return algoParametersRoleMap;
	}

	public void setAlgoParametersRoleMap(
			Map<String, WorkflowRole> algoParametersRoleMap) {
		this.algoParametersRoleMap = algoParametersRoleMap;
	}

	public WorkflowRole getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(WorkflowRole currentRole) {
		this.currentRole = currentRole;
	}

	public WorkflowRoleCommons getqReportResult() {
		return qReportResult;
	}

	public void setqReportResult(WorkflowRoleCommons qReportResult) {
		this.qReportResult = qReportResult;
	}

}
