/*
 * applyChange adds the stored connections to the workflow and revertChange removes that same
 * collection. The applyOnUndo flag is passed unchanged to ReversibleWorkflowEdit; WorkflowEdits
 * sets it true for an add edit and false for a remove edit.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;

import java.util.Collection;

/** Undoable edit that can add/remove connections.
 * 
 *
 */
final class WorkflowConnectionsEdit extends ReversibleWorkflowEdit {

    @Override
    protected void applyChange() {
        // The same collection instance serves both apply and revert, so it must not change after
        // the edit is built.
        workflow.addConnections(connections);        
    }

    @Override
    protected void revertChange() {
        workflow.removeConnections(connections);
    }

    private static final long serialVersionUID = 1L;

    private final Collection<EditableWorkflowConnection> connections;

    WorkflowConnectionsEdit(EditableWorkflow workflow, Collection<EditableWorkflowConnection> connections, boolean applyOnUndo) {
        super(workflow, applyOnUndo);
        this.connections = connections;
    }

}
