/*
 * Lets code that rewrites a running workflow change element parameters. It can write new
 * parameters onto an element bean, or apply a mutator to the parameters the accessor hands out for
 * modification. For structural edits, it serialises the workflow into a bean and returns a new
 * BaseWorkflow built from that bean. It keeps no state of its own beyond the two fields set at
 * construction.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.clc.base.workflow.control.MutatingAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

/**
 * Class for interacting with a workflow being executed.
 *
 * This is a thin layer which binds a workflow with getting parameters for a particular WorkflowElement and the systems ApplicationContext.
 *
 * This class is thread safe if the implementation of AlgoParametersAccessor is thread safe.
 *
 */
public class WorkflowRewriteClientHandler implements WorkflowRewriteHandler {

    /**
     * Used both to expose parameters and to fetch the editable parameters that modifyParameters
     * changes.
     */
    private final MutatingAlgoParametersAccessor algoParametersAccessor;
    private final ApplicationContext applicationContext;

    public WorkflowRewriteClientHandler(
            MutatingAlgoParametersAccessor algoParametersAccessor,
            ApplicationContext applicationContext) {
        this.algoParametersAccessor = algoParametersAccessor;
        this.applicationContext = applicationContext;
    }

    public AlgoParametersAccessor getAlgoParametersAccessor() {
        return algoParametersAccessor;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setParameters(WorkflowElementBean elementBean, AlgoParameters algoParameters) throws WorkflowRewriteException {
        // Converts the parameters into the bean's internal form and replaces the bean's parameters
        // with them.
        final WorkflowElementBeanParameterInternal parameters = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        elementBean.setParameters(parameters);
    }

    @Override
    public BaseWorkflow getForModification(Workflow workflow) {
        // A new serializer is made on each call, so no serializer state is shared between calls or
        // threads.
        WorkflowSerializer wfSerializer = new WorkflowSerializer();
        WorkflowBean workflowBean = wfSerializer.serialize(workflow);
        return new BaseWorkflow(workflowBean);
    }

    @Override
    public void modifyParameters(WorkflowElement element, AlgoParametersMutator mutator) throws WorkflowRewriteException {
        // The mutator edits the returned object itself; nothing is written back here, so changes
        // take effect only through the object the accessor returns.
        final AlgoParameters algoParameters = algoParametersAccessor.getAlgoParametersForModification(element);
        mutator.modify(algoParameters);
    }
}
