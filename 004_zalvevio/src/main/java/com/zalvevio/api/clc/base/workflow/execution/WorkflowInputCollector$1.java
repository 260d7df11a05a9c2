/*
 * Collector variant that reports it does not validate and whose collect call leaves the given list
 * untouched.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;

class WorkflowInputCollector$1 extends WorkflowInputCollector {
  public boolean validates() {
    return false;
  }
  public void collect(WorkflowHandler workflowhandler, List list)
  {
  }

}
