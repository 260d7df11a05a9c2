/*
 * Reads an element's algorithm parameters straight from the element through WorkflowBaseTool. It
 * holds no state, so the shared constant can serve every caller.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

public class StaticAlgoParametersAccessor implements AlgoParametersAccessor {

    public static final StaticAlgoParametersAccessor STATIC_PARAMETERS = new StaticAlgoParametersAccessor();

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement workflowElement) {
        // No caching: the conversion runs again on each call.
        return WorkflowBaseTool.toAlgoParameters(workflowElement);
    }
}
