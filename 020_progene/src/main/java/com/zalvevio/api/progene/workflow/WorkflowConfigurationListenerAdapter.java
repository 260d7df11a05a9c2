package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Map;

/**
 * The Class WorkflowConfigurationListenerAdapter.
 */
public class WorkflowConfigurationListenerAdapter implements WorkflowConfigurationListener {

    /* (non-Javadoc)
     * @see com.zalvevio.api.progene.workflow.WorkflowConfigurationListener#configurationFinished(com.zalvevio.api.progene.workflow.WorkflowConfigurationObject, com.zalvevio.api.base.workflow.WorkflowElement)
     */
    public void configurationFinished(final WorkflowConfigurationObject configure,
            final WorkflowElement element) {
        // The hooks are called in a fixed order for each element: locking, then parameters, then
        // parameter names. All three are empty by default, so a subclass overrides only the ones
        // it needs. configurationDone does nothing.
        lockingFinished(configure.getLocking(), element);

        // Parameters are reported before their names, so a names hook can rely on the parameters
        // hook having already run for the same element.
        parameterFinished(configure.getParameters(), element);
        parameterNamesFinished(configure.getParameterNames(), element);
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.progene.workflow.WorkflowConfigurationListener#configurationDone()
     */
    public void configurationDone() {

    }

    /**
     * Override this to use the parameter names.
     *
     * @param names the names
     * @param element the element
     */
    protected void parameterNamesFinished(final Map<String, String> names,
            final WorkflowElement element) {

    }

    /**
     * Override this to use the locking values.
     *
     * @param locking the locking
     * @param element the element
     */
    protected void lockingFinished(final Map<String, WorkflowRole> locking,
            final WorkflowElement element) {

    }

    /**
     * Override this to use the parameters.
     *
     * @param parameters the parameters
     * @param element the element
     */
    protected void parameterFinished(final AlgoParameters parameters, final WorkflowElement element) {

    }


}
