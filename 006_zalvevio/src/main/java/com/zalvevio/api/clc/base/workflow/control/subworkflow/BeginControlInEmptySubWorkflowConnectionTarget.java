/*
 * A target endpoint for a begin control in an empty subworkflow. It pairs the original control
 * element, passed to the superclass, with the control input info and any injected begin-control
 * infos. Each value is stored at construction and returned as given.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

public class BeginControlInEmptySubWorkflowConnectionTarget
		extends
			ConnectionControlEndpointNotCorrespondingToInOutElement
			implements
			OriginalBeginControlConnectionTarget {

	private final ControlWorkflowInputInfo info;
	/**
	 * The caller's collection is stored directly, so later changes to it by the caller show
	 * through getInjectedBeginControlInfos.
	 */
	private final Collection<InjectedBeginControlInfo> injectedBeginControlInfos;
	
	public BeginControlInEmptySubWorkflowConnectionTarget(
			SubWorkflowKey owner,
			String identifier,
			WorkflowElement originalControlElement,
			ControlWorkflowInputInfo info,
			Collection<InjectedBeginControlInfo> injectedBeginControlInfos) {
		super(owner, identifier, originalControlElement);
		this.info = info;
		this.injectedBeginControlInfos = injectedBeginControlInfos;
	}

	
	@Override
	public ControlWorkflowInputInfo getInfo() {
		return info;
	}


	@Override
	public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() {
		return injectedBeginControlInfos;
	}


	@Override
	public String toString() {
		return "input " + info + " as target in " + super.toString();
	}	
	
}
