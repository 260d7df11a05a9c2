/*
 * Output path function that never supplies a prepending path for any output element.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.nio.file.Path;
import java.util.Optional;

public class DefaultWorkflowOutputPathFunction implements WorkflowOutputPathFunction
{
  /**
   * One shared empty Optional, returned for every element.
   */
  public static final Optional<Path> NONE = Optional.empty();

  @Override
  public Optional<Path> getPrependingPath(WorkflowElement outputElement)
  {
    return NONE;
  }
}
