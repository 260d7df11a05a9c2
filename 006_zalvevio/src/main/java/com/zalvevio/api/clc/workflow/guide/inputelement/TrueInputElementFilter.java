/*
 * Input element filter that accepts every workflow element; its stateless TRUE constant can be
 * shared by all callers.
 */
package com.zalvevio.api.clc.workflow.guide.inputelement;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Accepts all elements
 *
 */
public class TrueInputElementFilter implements InputElementFilter {
	
	@Override
	public boolean isIncludeInputElement(WorkflowElement inputElement) {
		return true;
	}
	
	public static final InputElementFilter TRUE =
		new TrueInputElementFilter();
	
}
