/*
 * Provides a handler for parameters that hold URL beans. It looks up the parameter by the
 * reference's key id in the element's internal algorithm parameters. It turns each reference
 * object into a URL bean from its name and path through the global parameter factory. It then
 * replaces the parameter's values with the rebuilt list.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.ReferencedParameterBending.WorkflowReferencedParameterHandler;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;

import java.util.List;

public final class WorkbenchReferenceParameterHandlers {

    private WorkbenchReferenceParameterHandlers() {
    }

    /**
     * Each call returns a new handler instance, which keeps no state.
     */
    public static WorkflowReferencedParameterHandler<Parameter<ClcUrlBean>, ClcUrlBean> newHandler() {
        return new WorkbenchReferenceParameterHandler();
    }

    private static class WorkbenchReferenceParameterHandler extends WorkflowReferencedParameterHandler<Parameter<ClcUrlBean>, ClcUrlBean> {

        @Override
        public ClcUrlBean createNewParameterValue(WorkflowReferenceObject reference) {
            return ParameterFactoryManager.getParameterFactory().createClcUrl(reference.getName(), reference.getPath());
        }

        @SuppressWarnings("unchecked")
        @Override
        public Parameter<ClcUrlBean> getParameterToChange(WorkflowReferenceData workflowReferenceData, WorkflowElement workflowElement) {
            // Whatever is stored under the key id is returned, and the unchecked cast assumes it
            // holds URL beans.
            return (Parameter) WorkflowElementBeanParameterInternal.getFrom(workflowElement).getInternalAlgoParameters().get(workflowReferenceData.getKeyId());
        }

        @Override
        public void setParameters(Parameter<ClcUrlBean> parameter, List<ClcUrlBean> newParameterValues) {
            // The whole value list is replaced, one bean for each reference object.
            parameter.setValues(newParameterValues);
        }
    }
}
