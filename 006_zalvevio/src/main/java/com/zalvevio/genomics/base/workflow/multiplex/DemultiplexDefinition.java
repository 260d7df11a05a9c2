/*
 * Wraps the workflow element of a demultiplex step found feeding an iterate control.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class DemultiplexDefinition {

  private final WorkflowElement demultiplexElement;

  public DemultiplexDefinition(WorkflowElement demultiplexElement) {
    this.demultiplexElement = demultiplexElement;
  }

  public WorkflowElement getDemultiplexElement() {
    return demultiplexElement;
  }

}
