package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DefaultWorkflowConnection: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowConnectionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object input;
    public Object output;
    public int priority;
    public Object source;
    public Object target;
}
