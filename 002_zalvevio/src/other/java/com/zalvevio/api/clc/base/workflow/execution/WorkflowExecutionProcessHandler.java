/*
 * Supplies input lists to workflow elements: input actions flagged as inputs draw from the input
 * provider, and every other element falls back to a lazily called resolver. handleInput is a
 * pass-through hook for subclasses.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.List;

public class WorkflowExecutionProcessHandler {

  private final WorkflowInputProvider<?> inputProvider;

  public WorkflowExecutionProcessHandler(WorkflowInputProvider<?> inputProvider) {
    this.inputProvider = inputProvider;
  }

  protected <T> Collection<T> handleInput(Collection<T> input, WorkflowElementJob workflowJob) {
    return input;
  }

  /**
   * The resolver runs only when the element is not such an input; the unchecked cast requires the
   * provider's element type to match T.
   */
  protected <T> List<T> getInputData(WorkflowElement target, WorkflowElementJob workflowElementJob, Source<List<T>> parameterResolver) {
    if (target.isInput() && WorkflowBaseTool.isInputAction(target)) {
      return (List<T>) inputProvider.getWorkflowInputForElement(target);
    }
    return parameterResolver.get();
  }
}
