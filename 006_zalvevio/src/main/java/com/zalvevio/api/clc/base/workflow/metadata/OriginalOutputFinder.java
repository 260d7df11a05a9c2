/*
 * Searches the original workflow for the first connection whose target equals the given output
 * element and returns the name of that connection's source. If no connection matches, it returns a
 * fixed marker string instead of null.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public class OriginalOutputFinder {
  public static String tryFindNameOfElementOriginallyConnectedTo(WorkflowElement realOutput,
                                                                  Workflow originalWorkflow) {
    Collection<? extends WorkflowConnection> connections = originalWorkflow.getWorkflowConnections();
    for(WorkflowConnection originalConnection : connections) {
      // Targets are compared with equals; if several connections lead into the element, iteration
      // order decides which source is reported.
      if(realOutput.equals(originalConnection.getTarget())) {
        return originalConnection.getSource().getName();
      }
    }
    return "-Failed to find original producer-";
  }
}
