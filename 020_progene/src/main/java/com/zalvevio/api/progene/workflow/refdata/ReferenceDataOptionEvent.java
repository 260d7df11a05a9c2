/*
 * Names the workflow element and parameter that an option event concerns.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface ReferenceDataOptionEvent {
  WorkflowElement getElement();
  String getParameterName();
}
