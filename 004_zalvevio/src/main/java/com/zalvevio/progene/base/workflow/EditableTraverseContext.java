/*
 * Answers pass-through questions about workflow elements during traversal. It delegates to
 * elements that implement WorkflowElementPossiblyPassThrough and answers false for all others. It
 * keeps no state apart from its logger, so the shared instance can be used everywhere, and
 * PassThroughResolver obtains it that way. Elements that are not EditableWorkflowElement still get
 * an answer, but a warning is logged first.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.progene.base.workflow.WorkflowElementPossiblyPassThrough;
import com.zalvevio.api.progene.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import org.slf4j.Logger;

/**
 * Workflow traverse context with knowledge about element pass through state
 *
 */
public class EditableTraverseContext implements WorkflowTraverseContext {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, EditableTraverseContext.class);

	/**
	 * One object serves all traversals because the class holds no per-call state.
	 */
	public static final WorkflowTraverseContext instance = new EditableTraverseContext();

	public boolean isPassThrough(WorkflowElement element) {
		// This only warns; the check below still runs for non-editable elements.
		warnIfNotEditable(element);
		if (element instanceof WorkflowElementPossiblyPassThrough) {
			return ((WorkflowElementPossiblyPassThrough) element).isPassThrough();
		}
		else {
			// element cannot be a pass through
			return false;
		}
	}

	@Override
	public boolean isTandemPassThrough(WorkflowElement element) {
		warnIfNotEditable(element);
		if (element instanceof WorkflowElementPossiblyPassThrough) {
			// check for element being tandem function
			return ((WorkflowElementPossiblyPassThrough) element).isTandemPassThrough();
		}
		else {
			// element cannot be a pass through
			return false;
		}
	}

	private void warnIfNotEditable(WorkflowElement element) {
		// Logs rather than throws, so a mixed set of elements does not stop the traversal.
		if (!(element instanceof EditableWorkflowElement)) {
			logger.warn("Expected editable workflow elements, got " + element.getClass().getName());
		}
	}

}
