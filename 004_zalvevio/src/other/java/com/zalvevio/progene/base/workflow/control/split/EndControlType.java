/*
 * Maps a workflow element to an end-control kind by matching its class key against the two
 * constants. isEndControl and fromElement both walk allTypes in declaration order. When the assert
 * flag is on, fromElement first reads a distribute element's parameters and reports COLLECT if it
 * acts as a simple collect. requireFromElement turns fromElement's null into an exception.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;

import java.util.Arrays;
import java.util.Collection;

public enum EndControlType {
	COLLECT(OutputOperationType.COLLECT, "workflow_control_collect", false),
	/**
	 * Both constants carry OutputOperationType.COLLECT, so only the class key and the distributing
	 * flag tell them apart.
	 */
	DISTRIBUTE(OutputOperationType.COLLECT, "workflow_control_distribute", true);
	
	private final OutputOperationType operationType;
	private final String classKey;
	private final boolean distributing;
	
	private EndControlType(OutputOperationType operationType, String classKey, boolean distributing) {
		this.operationType = operationType;
		this.classKey = classKey;
		this.distributing = distributing;
	}
	
	public OutputOperationType getOperationType() {
		return operationType;
	}

	public String getClassKey() {
		return classKey;
	}
	
	public boolean isDistributing() {
		return distributing;
	}
	
	
	public static Collection<EndControlType> allTypes() {
		return Arrays.asList(values());
	}
	
	/**
	 * Reads only the class key, so a distribute set to act as a simple collect still counts as an
	 * end control here.
	 */
	public static boolean isEndControl(WorkflowElement element) {
		String classKey = element.getClassKey();
		for (EndControlType t : allTypes()) {
			if (t.getClassKey().equals(classKey)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Finds which, if any, end control this element represents
	 * @param element Should be an end control element
	 */
	public static EndControlType fromElement(WorkflowElement element, AlgoParametersAccessor paramsAccessor) {
		
		// A distribute that is configured to act as a simple collect is treated as a collect.
		if (ControlWorkflowAsserts.assertSingleChannelDistributeNotPreserved()) {
			if ("workflow_control_distribute".equals(element.getClassKey())) {
				AlgoParameters params = paramsAccessor.getAlgoParameters(element);
				DistributeParameters distributeParams = new DistributeParameters(params);
				if (distributeParams.isDistributeAsSimpleCollect()) {
					return COLLECT;
				}
			}
		}

		// A distribute not set to act as a simple collect, or any distribute when the flag is off,
		// matches DISTRIBUTE here; an unknown key falls through to null.
		String classKey = element.getClassKey();
		for (EndControlType t : allTypes()) {
			if (t.getClassKey().equals(classKey)) {
				return t;
			}
		}
		return null;
	}
	
	public static EndControlType requireFromElement(WorkflowElement element,AlgoParametersAccessor paramsAccess) {
		EndControlType type = fromElement(element,paramsAccess);
		// Null means the class key matched neither constant.
		if (type == null) {
			throw new IllegalArgumentException("Not an end-control: "+element.getName());
		}
		return type;
	}
}
