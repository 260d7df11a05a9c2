/*
 * Result of a split: the batches in the order they were produced.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import java.util.List;

public interface ExternalBatches {
  List<? extends ExternalBatch> getBatches();
}
