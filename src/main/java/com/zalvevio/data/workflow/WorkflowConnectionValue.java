package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

/**
 * Saved state of DefaultWorkflowConnection: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowConnectionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public EditableWorkflowHandler input;
    public EditableWorkflowHandler output;
    public int priority;
    public EditableWorkflowElement source;
    public EditableWorkflowElement target;
}
