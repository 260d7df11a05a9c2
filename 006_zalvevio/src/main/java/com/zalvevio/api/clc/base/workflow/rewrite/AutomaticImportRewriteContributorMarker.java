package com.zalvevio.api.clc.base.workflow.rewrite;

/**
 * Marker interface used to indicate that the {@link WorkflowRewriteContributor} is an import of a workflow into local
 * state.
 */
public interface AutomaticImportRewriteContributorMarker extends WorkflowRewriteContributor {
    // nothing required
}
