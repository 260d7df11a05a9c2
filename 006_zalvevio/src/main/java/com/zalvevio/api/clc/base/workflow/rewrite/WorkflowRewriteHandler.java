package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

import java.util.Collection;
import java.util.Collections;

/**
 * Provides {@link WorkflowRewriteContributor} the {@link BaseWorkflow} to work on.
 */
public interface WorkflowRewriteHandler {

    ApplicationContext getApplicationContext();

    /**
     * @return additional {@link WorkflowRewriteContributor} that must run apart from the registered ones.
     */
    default Collection<? extends WorkflowRewriteContributor> getAdditionalRewriteContributors() {
        // Empty by default, so only the registered contributors run.
        return Collections.emptySet();
    }

    /**
     * Access to {@link AlgoParameters} for elements about to be executed.
     */
    AlgoParametersAccessor getAlgoParametersAccessor();

    /**
     * Apply updated parameters for the state of the {@link BaseWorkflow} delivered previously.
     */
    void setParameters( final WorkflowElementBean elementBean, final AlgoParameters algoParameters )
            throws WorkflowRewriteException;

    /**
     * Apply updated parameters for the state of the {@link BaseWorkflow} delivered previously. Default implementation
     * just forwards to {@link #setParameters(WorkflowElementBean, AlgoParameters)} but can be overridden for
     * cases where inputs and outputs are treated differently.
     */
    default void setParametersOnInput( final WorkflowElementBean inputElementBean,
                                       final AlgoParameters algoParameters ) throws WorkflowRewriteException {
        // Inputs get the same treatment as setParameters unless this is overridden.
        setParameters( inputElementBean, algoParameters );
    }

    /**
     * Apply updated parameters for the state of the {@link BaseWorkflow} delivered previously. Default implementation
     * just forwards to {@link #setParameters(WorkflowElementBean, AlgoParameters)} but can be overridden for
     * cases where inputs and outputs are treated differently.
     */
    default void setParametersOnOutput( final WorkflowElementBean outputElementBean,
                                        final AlgoParameters algoParameters ) throws WorkflowRewriteException {
        // Outputs get the same treatment as setParameters unless this is overridden.
        setParameters( outputElementBean, algoParameters );
    }

    /**
     * Apply modifications to {@link AlgoParameters} for a {@link WorkflowElement} on a previously delivered
     * {@link BaseWorkflow}. Note that you should check if {@link AlgoParameters} for the {@link WorkflowElement}
     * actually exists before accessing it via the {@link AlgoParametersMutator}.
     */
    void modifyParameters( final WorkflowElement workflowElement,
                           final AlgoParametersMutator algoParametersMutator ) throws WorkflowRewriteException;

    /**
     * @param workflow
     * @return variant of original {@link Workflow} as a modifiable {@link BaseWorkflow}
     */
    BaseWorkflow getForModification( final Workflow workflow );

    /**
     * Returns this specific extension of {@link WorkflowRewriteAddOn}.
     *
     * @param addOnClass
     * @return instance of same type or <code>null</code> if none available
     */
    default <T extends WorkflowRewriteAddOn> T getAddOn( final Class<T> addOnClass ) {
        // Returns null by default, so callers must handle a missing add-on.
        return null;
    }

    /**
     * @return opportunity to skip a {@link WorkflowRewriteContributor} i.e. not
     * {@link WorkflowRewriteContributor#rewrite(Workflow, WorkflowRewriteContext)}.
     */
    default boolean isSkipRewrite( final WorkflowRewriteContributor rewriteContributor ) {
        // Returns false by default, so every contributor's rewrite runs.
        return false;
    }

    /**
     * Callback when a workflow element outcome is not known up front.
     *
     * @param rewriteContributor
     * @param details
     * @throws WorkflowRewriteException if handler wants to bail out
     */
    default void onOutcomeNotKnownUpFront( final WorkflowRewriteContributor rewriteContributor,
                                           final OutcomeNotKnownDetails details ) throws WorkflowRewriteException {
        // no-op by default
    }

}
