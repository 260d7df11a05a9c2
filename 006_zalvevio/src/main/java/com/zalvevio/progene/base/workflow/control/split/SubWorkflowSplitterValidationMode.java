package com.zalvevio.progene.base.workflow.control.split;

public enum SubWorkflowSplitterValidationMode {
	
	/**
	 * If the splitter can handle the condition anyway, it skips
	 * validation and issues a warning.
	 */
	LENIENT,

	/**
	 * Any invalid input will throw an exception for the user to avoid
	 * quietly doing something which is maybe not intended or can lead
	 * to unexpected conditions.
	 */
	STRICT;
	
	/**
	 * Settings builders start from this value, so changing it also changes DEFAULT.
	 */
	public static SubWorkflowSplitterValidationMode getDefault() {
		return STRICT;
	}
	
}
