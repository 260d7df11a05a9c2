package com.zalvevio.data.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import java.util.Map;

/**
 * Saved state of AbstractWorkflowElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ParameterWorkflowElementValue extends WorkflowElementValue {

    private static final long serialVersionUID = 1L;

    public Map<String, WorkflowRole> locks;
    public Map<String, String> originalParameterNames;
    public Map parameter;
    public Map<String, String> parameterNames;
}
