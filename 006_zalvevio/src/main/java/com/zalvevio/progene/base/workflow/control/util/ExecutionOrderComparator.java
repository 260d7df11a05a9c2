/*
 * Orders workflow elements by ascending execution number, which WorkflowElementUniqueIdUtils reads
 * from each element's unique id.
 */
package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;

import java.util.Comparator;

/**
 * Sorts elements in order of their execution number
 */
public class ExecutionOrderComparator implements Comparator<WorkflowElement> {

  public static final ExecutionOrderComparator INSTANCE = new ExecutionOrderComparator();

  @Override
  public int compare(WorkflowElement o1, WorkflowElement o2) {
    int e1 = WorkflowElementUniqueIdUtils.getExecutionNumber(o1.getUniqueId());
    int e2 = WorkflowElementUniqueIdUtils.getExecutionNumber(o2.getUniqueId());
    // Integer.compare cannot overflow the way subtracting the numbers could; for example, numbers
    // 3 and 5 give a negative result, and equal numbers give 0.
    return Integer.compare(e1, e2);
  }
}
