package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

/**
 * Class that can be passed to {@link WorkflowRewriteContributor}s and used by them when modifying an
 * {@link BaseWorkflow}s to let them augment it with additional control.
 */
public interface WorkflowControlAugmenter {

    /**
     * Ask that the given {@link InjectedBeginControlInfo} is applied to a matching instance in the target workflow
     * that the {@link WorkflowRewriteContributor} knows.
     */
    void setBeginControlInfo( final WorkflowConnection origInputConnection,
                              final InjectedBeginControlInfo beginControlInfo );

}
