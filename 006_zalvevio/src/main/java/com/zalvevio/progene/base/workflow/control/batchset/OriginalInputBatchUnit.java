/*
 * Pairs one unit's input objects with an optional external batching iterate unit. A Builder
 * gathers either individual objects or whole input object batches. When batches were given it
 * returns PreservingOriginalBatches, which also keeps the batch list; otherwise it returns the
 * plain form. Supplying both kinds is rejected.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObjectBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A standalone input batch unit or an externally batched input batch unit, external in the same iterate workflow.
 */
class OriginalInputBatchUnit {

  private final Collection<WorkflowInputObject> inputObjects;
  /**
   * Null when the builder never set it.
   */
  private final IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit;

  private OriginalInputBatchUnit(Collection<WorkflowInputObject> inputObjects,
                                 IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit) {
    this.inputObjects = inputObjects;
    this.externalBatchingIterateBatchUnit = externalBatchingIterateBatchUnit;
  }

  public IterateBatchSet.IterateBatchUnit getExternalBatchingIterateBatchUnit() {
    return externalBatchingIterateBatchUnit;
  }

  public Collection<WorkflowInputObject> getInputObjects() {
    return inputObjects;
  }

  public static Builder begin() {
    return new Builder();
  }

  static class PreservingOriginalBatches extends OriginalInputBatchUnit {

    /**
     * The batch list as given to the constructor. The superclass holds the objects obtained from
     * these batches through WorkflowInputObjectBatch.getObjects.
     */
    private final List<WorkflowInputObjectBatch> inputObjectBatches;

    public PreservingOriginalBatches(List<WorkflowInputObjectBatch> inputObjectBatches,
                                     IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit) {
      super(WorkflowInputObjectBatch.getObjects(inputObjectBatches), externalBatchingIterateBatchUnit);
      this.inputObjectBatches = inputObjectBatches;
    }

    public List<WorkflowInputObjectBatch> getInputObjectBatches() {
      return inputObjectBatches;
    }

  }

  public static class Builder {

    /**
     * Repeated calls accumulate rather than replace.
     */
    private final Collection<WorkflowInputObject> inputObjects = new ArrayList<>();
    private IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit;
    private final List<WorkflowInputObjectBatch> inputObjectBatches = new ArrayList<>();

    public Builder inputObjects(Collection<WorkflowInputObject> inputObjects) {
      this.inputObjects.addAll(inputObjects);
      return this;
    }

    public Builder inputObjectBatches(List<? extends WorkflowInputObjectBatch> inputObjectBatches) {
      this.inputObjectBatches.addAll(inputObjectBatches);
      return this;
    }

    public Builder externalBatchingIterateBatchUnit(IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit) {
      this.externalBatchingIterateBatchUnit = externalBatchingIterateBatchUnit;
      return this;
    }

    public OriginalInputBatchUnit finish() {
      // Batches take priority. If there are no batches, the plain form is built, with an empty
      // collection if nothing was added at all.
      if (inputObjectBatches.size() > 0) {
        if (inputObjects.size() > 0) {
          throw new BatchSetUnexpectedException("It is not allowed to mix individual and batched inputs");
        }
        return new PreservingOriginalBatches(inputObjectBatches, externalBatchingIterateBatchUnit);
      } else {
        return new OriginalInputBatchUnit(inputObjects, externalBatchingIterateBatchUnit);
      }
    }
  }

}
