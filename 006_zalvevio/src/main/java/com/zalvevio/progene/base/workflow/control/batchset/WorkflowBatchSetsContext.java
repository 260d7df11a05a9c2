/*
 * Context passed to batch set providers; it declares no members, so it serves only as a type.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

public interface WorkflowBatchSetsContext {

}
