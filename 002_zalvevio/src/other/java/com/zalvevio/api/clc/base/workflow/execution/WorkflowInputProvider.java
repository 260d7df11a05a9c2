/*
 * Resolves input values for workflow elements: configured values for the element win, and without
 * them the general input data is used. Subclasses supply both sources.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.List;

public abstract class WorkflowInputProvider<T> {

  /**
   * Null and empty configured values both fall through to getDataFromInput.
   */
  public final List<T> getWorkflowInputForElement(WorkflowElement element) {
    List<T> configured = getConfiguredValuesFor(element);
    if (Null.isEmpty(configured)) {
      return getDataFromInput();
    } else {
      return configured;
    }
  }

  protected abstract List<T> getDataFromInput();


  protected abstract List<T> getConfiguredValuesFor(WorkflowElement element);

  /**
   * Non-input elements are skipped; results are concatenated in iteration order with duplicates
   * kept.
   */
  public final List<T> getAllInputs(Collection<? extends WorkflowElement> workflowElementList){
    List<T> result = CreateList.of();
    for(WorkflowElement element : workflowElementList){
      if(WorkflowBaseTool.isInputAction(element)){
        List<T> workflowInput = getWorkflowInputForElement(element);
        result.addAll(workflowInput);
      }
    }
    return result;
  }
}
