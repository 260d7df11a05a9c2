/*
 * applyChange adds the stored groups to the workflow and revertChange removes that same
 * collection. The applyOnUndo flag goes unchanged to ReversibleWorkflowEdit; WorkflowEdits sets it
 * true for adding groups and false for removing them.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;

import java.util.Collection;

/** Undoable edit that can add/remove groups to a workflow.
 * 
 *
 */
class WorkflowGroupsEdit extends ReversibleWorkflowEdit {
    
    @Override
    protected void applyChange() {
        workflow.addWorkflowGroups(groups);        
    }

    @Override
    protected void revertChange() {
        workflow.removeWorkflowGroups(groups);        
    }

    private static final long serialVersionUID = 1L;

    private final Collection<EditableWorkflowGroup> groups;

    WorkflowGroupsEdit(EditableWorkflow workflow, Collection<EditableWorkflowGroup> groups, boolean applyOnUndo) {
        super(workflow, applyOnUndo);
        this.groups = groups;
    }

}
