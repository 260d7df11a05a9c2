/*
 * Named item that can be placed into a batch.
 */
package com.zalvevio.api.clc.workflow.batchable;

public interface BatchableElementBatchMember {
    String getName();
}
