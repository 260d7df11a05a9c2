/*
 * Output path function that adds no prefix; every element, null included, gets the shared empty
 * Optional NONE.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.nio.file.Path;
import java.util.Optional;

public class DefaultWorkflowOutputPathFunction implements WorkflowOutputPathFunction {
	
	public static final Optional<Path> NONE = Optional.empty();
	
	@Override
	public Optional<Path> getPrependingPath(WorkflowElement elementOnTopWorkflow) {
		return DefaultWorkflowOutputPathFunction.NONE;
	}

}
