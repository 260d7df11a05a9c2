/*
 * Listener that ignores every posting to a workflow output; NULL_INSTANCE is a shared instance for
 * places that need a listener but should record nothing.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

public class NullWorkflowOutputPostingListener implements WorkflowOutputPostingListener {
	public static final WorkflowOutputPostingListener NULL_INSTANCE = new NullWorkflowOutputPostingListener();

	@Override
	public void onPostedToOutput(WorkflowElement outputElement,
			Collection<? extends ClcObject> outputObjects) {
	}
}
