package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.clc.referencedata.ReferenceDataSet;

/**
 * Get the implementation from WorkflowReferenceDataFacadeManager.getInstance. A location can come
 * from ReferenceDataExecutionUtils.getRelevantDataLocations.
 */
public interface WorkflowReferenceDataFacade {
  /**
   * Applies the given {@code dataSet} to the given {@code workflow}.
   * The relevant reference data files will be located in the
   * {@code dataLocation}.
   */
  void apply(Workflow workflow, ReferenceDataSet dataSet, ReferenceDataLocation dataLocation, WorkflowReferenceDataApplyCallback callback);
}
