package com.zalvevio.data.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import java.util.Map;

/**
 * Saved state of CollectorWorkflowElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CollectorElementValue extends WorkflowElementValue {

    private static final long serialVersionUID = 1L;

    public Map<String, WorkflowHandler> inputs;
    public Object output;
}
