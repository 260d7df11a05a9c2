package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Input from the {@link WorkflowRewriteHandler} back to the {@link WorkflowRewriteContributor} intended to provide the
 * running context or information needed to create an appropriate {@link WorkflowRewriteResult}.
 */
public interface WorkflowRewriteContext {

    /**
     * Each contributor's rewrite call receives this. It holds the application context, the
     * handler, the modifier for supported edits, the control augmenter, and a place to add result
     * add-ons.
     */
    ApplicationContext getApplicationContext();

    /**
     * To be used in {@link WorkflowRewriteContributor} for operations not handled by {@link WorkflowModifier}.
     */
    WorkflowRewriteHandler getHandler();

    /**
     * To be used in {@link WorkflowRewriteContributor}s for operations supported by {@link WorkflowModifier}.
     */
    WorkflowModifier getModifier();

    /**
     * To be used by {@link WorkflowRewriteContributor} that can compromise to drive iterate and repeat injection and
     * such control constructs into predefined headers.
     */
    WorkflowControlAugmenter getControlAugmenter();

    /**
     * Adds result specific information to the {@link WorkflowRewriteResult}
     */
    void addResultAddOn( final WorkflowRewriteResultAddOn resultAddOn );

}
