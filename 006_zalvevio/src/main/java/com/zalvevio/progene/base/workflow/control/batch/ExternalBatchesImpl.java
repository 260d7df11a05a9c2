/*
 * Holds split results and builds them through a nested fluent chain. begin gives a Builder, and
 * beginBatch opens a BatchBuilder; forInputElement opens a ForInputBuilder whose
 * endForInputElement returns to the batch. finishBatch appends the batch and returns to the
 * Builder, and finish wraps the list. A finished batch keeps its builder's map and collections
 * themselves, so later calls on that BatchBuilder would change the finished batch.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExternalBatchesImpl implements ExternalBatches {
  private final List<ExternalBatch> batches;

  private ExternalBatchesImpl(List<ExternalBatch> batches) {
    this.batches = batches;
  }

  @Override
  public List<ExternalBatch> getBatches() {
    return batches;
  }

  public static Builder begin() {
    return new Builder();
  }

  private static class ExternalBatchImpl implements ExternalBatch {
    private final String name;
    private final Map<WorkflowElement, Collection<WorkflowInputObject>> inputElementToInputObjects;
    private final Collection<MetadataColumnAndValue> metadataEntries;
    private final Collection<String> ambiguousColumnNames;

    private ExternalBatchImpl(String name,
                              Map<WorkflowElement, Collection<WorkflowInputObject>> inputElementToInputObjects,
                              Collection<MetadataColumnAndValue> metadataEntries,
                              Collection<String> ambiguousColumnNames) {
      this.name = name;
      this.inputElementToInputObjects = inputElementToInputObjects;
      this.metadataEntries = metadataEntries;
      this.ambiguousColumnNames = ambiguousColumnNames;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Collection<WorkflowInputObject> getInputObjects(WorkflowElement inputElement) throws IllegalArgumentException {
      final Collection<WorkflowInputObject> inputObjects = inputElementToInputObjects.get(inputElement);
      if (inputObjects == null) {
        throw new IllegalArgumentException("No input objects set for " + inputElement.getName());
      }
      return inputObjects;
    }

    @Override
    public Collection<MetadataColumnAndValue> getMetadataEntries() {
      return metadataEntries;
    }

    @Override
    public Collection<String> getAmbiguousColumnNames() {
      return ambiguousColumnNames;
    }
  }

  public static class Builder {
    private final List<ExternalBatch> batches = new ArrayList<ExternalBatch>();

    public BatchBuilder beginBatch() {
      return new BatchBuilder();
    }

    /**
     * The result shares the builder's list, so batches finished afterwards would also show up in
     * it.
     */
    public ExternalBatches finish() {
      return new ExternalBatchesImpl(batches);
    }

    public class BatchBuilder {
      private String name;
      private final Map<WorkflowElement, Collection<WorkflowInputObject>> inputElementToInputObjects =
          new HashMap<WorkflowElement, Collection<WorkflowInputObject>>();
      private final Collection<MetadataColumnAndValue> metadataEntries = new ArrayList<MetadataColumnAndValue>();
      private final Collection<String> ambiguousColumnNames = new ArrayList<String>();

      public BatchBuilder name(String name) {
        this.name = name;
        return this;
      }

      public ForInputBuilder forInputElement(WorkflowElement inputElement) {
        return new ForInputBuilder(inputElement);
      }

      public BatchBuilder columnValue(String columnName, String columnValue) {
        metadataEntries.add(new DefaultMetadataColumnAndValue(columnName, columnValue));
        return this;
      }

      public BatchBuilder ambiguousColumnValue(String columnName) {
        ambiguousColumnNames.add(columnName);
        return this;
      }

      /**
       * A name is required, and the check is made here rather than in name().
       */
      public Builder finishBatch() {
        if (name == null) {
          throw new IllegalStateException("A name must be set for the batch");
        }
        ExternalBatchImpl batch =
            new ExternalBatchImpl(name, inputElementToInputObjects, metadataEntries, ambiguousColumnNames);
        batches.add(batch);
        return Builder.this;
      }

      public class ForInputBuilder {
        private final WorkflowElement inputElement;
        /**
         * Inputs are copied into this builder's own list, so repeated inputs() calls add up and
         * the caller's list is not kept.
         */
        private List<WorkflowInputObject> inputs = new ArrayList<WorkflowInputObject>();

        public ForInputBuilder(WorkflowElement inputElement) {
          this.inputElement = inputElement;
        }

        public ForInputBuilder inputs(List<? extends WorkflowInputObject> inputs) {
          this.inputs.addAll(inputs);
          return this;
        }

        /**
         * Each input element can be set only once per batch; a second attempt throws instead of
         * replacing the first list.
         */
        public BatchBuilder endForInputElement() {
          if (inputElementToInputObjects.containsKey(inputElement)) {
            throw new IllegalStateException("Have already set input objects for " + inputElement.getName());
          }
          inputElementToInputObjects.put(inputElement, inputs);
          return BatchBuilder.this;
        }
      }
    }
  }
}
