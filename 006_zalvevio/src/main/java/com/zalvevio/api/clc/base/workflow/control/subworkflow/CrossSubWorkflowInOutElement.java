/*
 * Base for the synthetic input and output elements that link subworkflows. Each name is built from
 * a fixed prefix, usage markers, a subclass suffix and a sequence number. The three usage flags
 * start false and only the mark methods set them, so a name can change after marking. Apply the
 * marks before relying on getName.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

abstract class CrossSubWorkflowInOutElement {
	
	// Start with cross-workflow to make it easier
	public static final String CONTROL_IN_OUT_ELEMENT_NAME_PREFIX = "cross-workflow";
	
	private final SubWorkflowKey owner;
	private final int namingSequenceNumber;

	
	public CrossSubWorkflowInOutElement(
			SubWorkflowKey owner,
			int namingSequenceNumber) {
		this.owner = owner;
		this.namingSequenceNumber = namingSequenceNumber;
	}


	private boolean usedForControl = false;
	
	/**
	 * May be clashing with usedForBackcheck if we
	 * want to backcheck non-control parents.
	 */
	private boolean usedForNonControl = false;
	
	private boolean usedForBackcheck = false;


	public SubWorkflowKey getOwner() {
		return owner;
	}
	
	
	protected abstract String getNameSuffix();
	
	
	/**
	 * Markers follow the order control, bc, non-control, and non-control is added only when
	 * control or backcheck is also set. For example, control plus non-control gives
	 * "cross-workflow-control-non-control", while non-control alone gives just "cross-workflow".
	 */
	private String getNamePrefix() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(CONTROL_IN_OUT_ELEMENT_NAME_PREFIX);
		
		if (usedForControl || usedForBackcheck) {
			if (usedForControl) {
				sb.append("-control");
			}
			if (usedForBackcheck) {
				sb.append("-bc");
			}
			if (usedForNonControl) {
				sb.append("-non-control");
			}
		}
		
		return sb.toString();
	}
	
	
	public String getName() {
		String namePrefix = getNamePrefix();
		String nameSuffix = getNameSuffix();
		// An input element with sequence number 3 and no marks yields "cross-workflow-input-3".
		return namePrefix + "-" + nameSuffix + "-" + namingSequenceNumber;
	}
	
	
	@Override
	public String toString() {
		return getName() + " in " + getOwner();
	}
	

	
	public void markUsedForControl() {
		usedForControl = true;
	}
	
	public void markUsedForNonControl() {
		usedForNonControl = true;
	}
	
	
	public void markUsedForBackchecking() {
		usedForBackcheck = true;
	}
	
	
	public boolean isUsedForControl() {
		return usedForControl;
	}
	

	public boolean isUsedForNonControl() {
		return usedForNonControl;
	}
	
	
	public boolean isUsedForBackcheck() {
		return usedForBackcheck;
	}

}
