/*
 * Abstract contract for connecting data items of type T to workflow elements during execution:
 * feeding input or import elements, wiring parameters of normal actions, intermediates, workflow
 * outputs and input-modifying handlers and their copies. Subclasses supply every method except
 * finish, which does nothing by default.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.util.Collection;
import java.util.List;

public abstract class WorkflowElementWiring<T> {
	
	/**
	 * For input or the import action elements.
	 */
	public abstract boolean setInput(WorkflowElement source, WorkflowHandler outputHandler, Collection<T> input);
	/**
	 * Called per source element; the empty default lets subclasses that need no closing step skip
	 * it.
	 */
	public void finish(WorkflowElement source) {
		
	}
	
	/** For "normal" actions */
	public abstract AlgoParameterValidationBeans wireParameter(WorkflowElement target, WorkflowHandler handler, Collection<T> result);
	public abstract void wireIntermediates(WorkflowElement source, WorkflowHandler outputHandler, PersistenceContainer intermediate, List<T> handlerInput);
	public abstract void wireWorkflowOutput(WorkflowElement workflowOutput, WorkflowConnection connection, WorkflowHandler input, boolean multipleOutput, List<T> post);
	
	public abstract void wireInputModifyingHandler(WorkflowElement source, WorkflowHandler outputHandler, List<T> result);
	public abstract void wireInputModifyingCopyHandler(WorkflowElement target, WorkflowConnection inConnection, WorkflowHandler targetHandler, List<T> result);

	/**
	 * Builds the id through WorkflowIdTool from the element and its handler, always passing true,
	 * so subclasses share one id scheme.
	 */
	protected final String getUniqueOutputHandlerId(WorkflowElement element, WorkflowHandler outputHandler) {
        return WorkflowIdTool.toUniqueId(element, outputHandler, true);
    }

}
