/*
 * Points a workflow element's algorithm parameter at referenced objects by filling the three hooks
 * of the generic referenced-parameter handler: find the bean to change, turn each reference into a
 * URL parameter, and store the new list.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.ReferencedParameterBending;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.List;

public class ServerParameterHandler extends ReferencedParameterBending.WorkflowReferencedParameterHandler<AlgoParameterBean, ClcUrlParameter>
{

    @Override
    public void setParameters(AlgoParameterBean paramToChange, List<ClcUrlParameter> newParameters)
    {
        // Replaces the bean's values with the whole new list.
        paramToChange.setValues(newParameters);
    }

    @Override
    public ClcUrlParameter createNewParameterValue(WorkflowReferenceObject objectReference)
    {
        // Each referenced object becomes a URL parameter built from its name and path.
        return new ClcUrlParameter(objectReference.getName(),objectReference.getPath());
    }

    /**
     * Assumes the element's parameters are WorkflowElementBeanParameterExternal, and the cast
     * throws otherwise. Returns null when the command parameters are not algorithm parameters or
     * hold no bean under the data's key id.
     */
    @Override
    public AlgoParameterBean getParameterToChange(WorkflowReferenceData data, WorkflowElement workflowElement)
    {
        WorkflowElementBeanParameterExternal workflowElementParameters = (WorkflowElementBeanParameterExternal) workflowElement.getParameters();

        ServerCommandParameters commandParameters = workflowElementParameters.getWorkflowCommandReference().
                getCommandParameters();

        if (commandParameters instanceof ServerCommandAlgoParameters){
            return ((ServerCommandAlgoParameters)commandParameters).getAlgoBeanParameters().get(data.getKeyId());
        }

        return null;
    }
}
