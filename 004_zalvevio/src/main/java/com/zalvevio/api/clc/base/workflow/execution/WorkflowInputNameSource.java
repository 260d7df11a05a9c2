/*
 * Maps workflow elements to input names, lists every known input name, and supplies the name of an
 * intermediate folder.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public interface WorkflowInputNameSource<T> {
  public abstract boolean hasInputNameFor(WorkflowElement workflowelement);

  public abstract String getInputNameFor(WorkflowElement workflowelement);

  public abstract String getIntermediateFolderName();

  public abstract List<String> getAllInputNames();
}
