/*
 * Context with no members of its own, shared through the NULL_INSTANCE constant.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

public class NullWorkflowBatchSetsContext implements WorkflowBatchSetsContext {

  public static final WorkflowBatchSetsContext NULL_INSTANCE = new NullWorkflowBatchSetsContext();

}
