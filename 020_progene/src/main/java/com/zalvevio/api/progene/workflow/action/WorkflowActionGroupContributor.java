package com.zalvevio.api.progene.workflow.action;

import com.zalvevio.api.free.workbench.WorkflowActionGroup;

/**
 * Callback that adds its entries to a given WorkflowActionGroup; instances are collected in
 * WorkflowActionGroupContributorRegistry.
 */
public interface WorkflowActionGroupContributor {
    void contributeTo(WorkflowActionGroup actionGroup);
}
