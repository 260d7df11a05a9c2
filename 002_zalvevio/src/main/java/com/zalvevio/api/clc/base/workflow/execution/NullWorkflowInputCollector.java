/*
 * Collector that discards all handler data and whose validates check always returns false.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;

final class NullWorkflowInputCollector extends WorkflowInputCollector {

  @Override
  public boolean validates() {
    return false;
  }

  @Override
  public void collect(WorkflowHandler handler, List handlerData) {
    //do nothing
  }
}
