/*
 * Undo entry for connecting or disconnecting workflow connections. With the flag true, undo
 * removes the stored connections and redo adds them back; with false, the steps are reversed. The
 * same collection is handed to the workflow on each step.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;

import java.util.Collection;

final class ConnectUnconnectUndo extends AbstractAddRemoveUndo {

	private static final long serialVersionUID = 1L;

	private final Collection<EditableWorkflowConnection> workflowConnection;

	ConnectUnconnectUndo(EditableWorkflow workflow,
			Collection<EditableWorkflowConnection> workflowConnection,
			boolean connect) {
		super(workflow,connect);
		this.workflowConnection = workflowConnection;
	}

	protected void doAdd() {
		workflow.addConnections(workflowConnection);
	}

	protected void doRemove() {
		workflow.removeConnections(workflowConnection);
	}
}
