/*
 * Names the element and parameter set by reference data selection; it does not extend
 * ReferenceDataOptionEvent.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface SetViaReferenceDataSelectionEvent {
  WorkflowElement getElement();
  String getParameterName();
}
