/*
 * Collects input data per handler, merging repeated lists into one deduplicated set per handler
 * and counting each handler the first time it is recorded. Handlers whose multiplicity allows zero
 * values and that deliver an empty list are kept apart as valid empty handlers.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkflowInputCollector<T> {

  private final Set<WorkflowHandler> validEmptyHandlers = CreateSet.of();
  private int totalNumberOfHandlers = 0;
  private final Map<WorkflowHandler, Set<T>> handler2Input = CreateMap.of();

  boolean validates() {
    return (totalNumberOfHandlers == handler2Input.size() + validEmptyHandlers.size());
  }


  Map<WorkflowHandler, Set<T>> getMappedData() {
    return handler2Input;
  }

  /**
   * Null data is ignored. Example: a ZERO_OR_MORE handler given [] joins the empty group, while a
   * handler with another multiplicity given [] gets an empty set in the map and is counted.
   */
  void collect(WorkflowHandler handler, List<T> handlerData) {
    if (handlerData == null) {
      return;
    }
    if (handlerData.isEmpty() && multiplicityAllowsEmptyInput(handler.getMultiplicity())) {
      if (validEmptyHandlers.add(handler)) {
        totalNumberOfHandlers++;
      }
    } else {
      Set<T> inputCollection = handler2Input.get(handler);
      if (inputCollection != null) {
        inputCollection.addAll(handlerData);
      } else {
        Set<T> workflowInput = CreateSet.from(handlerData);
        handler2Input.put(handler, workflowInput);
        totalNumberOfHandlers++;
      }
    }
  }

  private boolean multiplicityAllowsEmptyInput(Multiplicity multiplicity) {
    return multiplicity == Multiplicity.ZERO_OR_ONE
        || multiplicity == Multiplicity.ZERO_OR_MORE;
  }
}
