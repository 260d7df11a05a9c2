/*
 * Gives the splitter its batching inputs, each input's existing object batches, the mode, and
 * which input is primary. For each input it also gives the metadata column name and the value
 * source used for grouping and joining.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObjectBatch;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.Collection;
import java.util.List;

public interface ExternalBatchSplitterInput {
  Collection<WorkflowElement> getBatchOnInputs();

  List<? extends WorkflowInputObjectBatch> getBatches(WorkflowElement inputElement);

  ExternalBatchMode getBatchMode();

  boolean isPrimaryInput(WorkflowElement inputElement);

  String getColumnName(WorkflowElement inputElement);

  MetadataValueSource getMetadataValueSource(WorkflowElement inputElement);

  /**
   * The default keeps the synthetic batch-identifier columns in both modes.
   */
  default boolean isSkipSyntheticMetadataColumns() {
    return false;
  }


  enum ExternalBatchMode {
    SIMPLE,
    METADATA
  }
}
