package com.zalvevio.data.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of CollectorWorkflowElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CollectorElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, WorkflowHandler> inputs;
    public WorkflowHandler output;
}
