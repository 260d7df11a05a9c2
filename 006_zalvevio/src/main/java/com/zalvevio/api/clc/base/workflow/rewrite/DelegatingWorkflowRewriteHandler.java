/*
 * Wraps another WorkflowRewriteHandler and forwards every method to it unchanged, so a subclass
 * can override selected calls and inherit the rest. The interface's default methods are forwarded
 * explicitly too. Without that, the wrapper would run the interface defaults instead of the
 * wrapped handler's own versions: an empty contributor set, a null add-on, never skipping, and
 * ignoring outcome-not-known callbacks.
 */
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

/**
 * Class that forwards all calls to another {@link WorkflowRewriteHandler}.
 */
public class DelegatingWorkflowRewriteHandler implements WorkflowRewriteHandler {
    /**
     * Target of every call, fixed at construction.
     */
    private final WorkflowRewriteHandler rewriteHandler;

    public DelegatingWorkflowRewriteHandler( final WorkflowRewriteHandler rewriteHandler ) {
        this.rewriteHandler = rewriteHandler;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return rewriteHandler.getApplicationContext();
    }

    @Override
    public AlgoParametersAccessor getAlgoParametersAccessor() {
        return rewriteHandler.getAlgoParametersAccessor();
    }

    @Override
    public void setParameters( final WorkflowElementBean elementBean, final AlgoParameters algoParameters )
            throws WorkflowRewriteException {
        rewriteHandler.setParameters( elementBean, algoParameters );
    }

    @Override
    public void setParametersOnInput( final WorkflowElementBean inputElementBean, final AlgoParameters algoParameters )
            throws WorkflowRewriteException {
        // Forwarded directly instead of through the default, which would route to this wrapper's
        // setParameters; a wrapped handler that treats inputs separately keeps that behaviour.
        rewriteHandler.setParametersOnInput( inputElementBean, algoParameters );
    }

    @Override
    public void setParametersOnOutput( final WorkflowElementBean outputElementBean, final AlgoParameters algoParameters )
            throws WorkflowRewriteException {
        // The same reasoning as for inputs applies to the output variant.
        rewriteHandler.setParametersOnOutput( outputElementBean, algoParameters );
    }

    @Override
    public void modifyParameters( final WorkflowElement element, final AlgoParametersMutator mutator )
            throws WorkflowRewriteException {
        rewriteHandler.modifyParameters( element, mutator );
    }

    @Override
    public BaseWorkflow getForModification( final Workflow workflow ) {
        return rewriteHandler.getForModification( workflow );
    }

    @Override
    public Collection<? extends WorkflowRewriteContributor> getAdditionalRewriteContributors() {
        // Returns the wrapped handler's extra contributors instead of the interface's empty
        // default.
        return rewriteHandler.getAdditionalRewriteContributors();
    }

    @Override
    public <T extends WorkflowRewriteAddOn> T getAddOn( final Class<T> clazz ) {
        // Without this override, every add-on lookup through the wrapper would return null.
        return rewriteHandler.getAddOn( clazz );
    }

    @Override
    public boolean isSkipRewrite( final WorkflowRewriteContributor rewriteContributor ) {
        return rewriteHandler.isSkipRewrite( rewriteContributor );
    }

    @Override
    public void onOutcomeNotKnownUpFront( final WorkflowRewriteContributor rewriteContributor,
                                          final OutcomeNotKnownDetails details ) throws WorkflowRewriteException {
        // Any WorkflowRewriteException from the wrapped handler propagates unchanged, so it can
        // still abort the rewrite.
        rewriteHandler.onOutcomeNotKnownUpFront( rewriteContributor, details );
    }

}
