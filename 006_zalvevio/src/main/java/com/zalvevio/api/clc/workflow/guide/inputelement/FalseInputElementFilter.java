/*
 * Input element filter that rejects every workflow element; its stateless FALSE constant can be
 * shared by all callers.
 */
package com.zalvevio.api.clc.workflow.guide.inputelement;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Rejects all elements
 *
 */
public class FalseInputElementFilter implements InputElementFilter {
	
	@Override
	public boolean isIncludeInputElement(WorkflowElement inputElement) {
		return false;
	}
	
	public static final InputElementFilter FALSE =
			new FalseInputElementFilter();
	
}
