/*
 * Converts the element's external parameter bean into the internal form with
 * ClientAlgoParameterTransformer, then into AlgoParameters. This runs on every call and keeps no
 * state; INSTANCE is the shared accessor.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

/**
 * Access the algo parameters for an element without caching and handling input channels.
 */
public class ServerAlgoParametersAccessor implements AlgoParametersAccessor {

    public static final ServerAlgoParametersAccessor INSTANCE = new ServerAlgoParametersAccessor();

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement workflowElement) {
        // The cast expects a WorkflowElementBeanParameterExternal; an element holding another
        // parameter type throws ClassCastException.
        return WorkflowBaseTool.toAlgoParameters(ClientAlgoParameterTransformer.createInternalFromExternal((WorkflowElementBeanParameterExternal)workflowElement.getParameters()));
    }
}
