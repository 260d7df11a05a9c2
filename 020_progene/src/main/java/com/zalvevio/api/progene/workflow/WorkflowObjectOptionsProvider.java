/*
 * Supplies object options for a workflow input element together with an object key.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.workflow.WorkflowElement;

public interface WorkflowObjectOptionsProvider {

    public WorkflowObjectOptions getMultipleObjectOptions(
            WorkflowElement inputElement, ClcObjectKey classObjectKey);
}
