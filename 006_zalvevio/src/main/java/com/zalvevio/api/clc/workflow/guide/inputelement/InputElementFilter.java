package com.zalvevio.api.clc.workflow.guide.inputelement;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Filters the given {@link WorkflowElement}. Client code should
 * use this filter when deciding if a specific element is to be included
 * in a workflow guide or similar representation.
 *
 */
public interface InputElementFilter {
	
	/**
	 * Returns true to keep the element.
	 */
	boolean isIncludeInputElement(WorkflowElement inputElement);
	
}
