/*
 * Reads algorithm parameters from a workflow element whose parameters are held in the external
 * bean form, converting them to the internal bean and then to AlgoParameters; one shared INSTANCE
 * is provided.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

public class ServerAlgoParametersAccessor implements AlgoParametersAccessor {

    public static final ServerAlgoParametersAccessor INSTANCE = new ServerAlgoParametersAccessor();

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement element) {
        // The cast throws ClassCastException if the element holds any other parameter type.
        WorkflowElementBeanParameterExternal parameterExternal = (WorkflowElementBeanParameterExternal) element.getParameters();
        WorkflowElementBeanParameterInternal parameterInternal = ClientAlgoParameterTransformer.createInternalFromExternal(parameterExternal);

        return WorkflowBaseTool.toAlgoParameters(parameterInternal);
    }
}
