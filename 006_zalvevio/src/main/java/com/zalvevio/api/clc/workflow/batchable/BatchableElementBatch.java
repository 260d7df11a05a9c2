/*
 * Named group of batch members returned by a registrant's getBatches.
 */
package com.zalvevio.api.clc.workflow.batchable;

import java.util.List;

public interface BatchableElementBatch {
    String getName();
    List<? extends BatchableElementBatchMember> getMembers();
}
