/*
 * Contract for one parameter check on a workflow element: validate reports problems through the
 * error holder, and enableValidation says whether the check applies for a role and parameter.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

public interface WorkflowParameterValidation
{
    void validate(WorkflowElement we, Parameter<?> parameter, Target<String> errorMsgHolder);
    boolean enableValidation(WorkflowRole workflowRole, Parameter<?> parameter);
}
