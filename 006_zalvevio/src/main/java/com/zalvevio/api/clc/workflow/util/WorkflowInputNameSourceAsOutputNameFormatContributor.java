package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Workflow input name source as a contributor for an element. It won't check for explicit
 * handling for correctness, whether the element is an input etc. This is just to adapt one
 * to the other.
 *
 */
public class WorkflowInputNameSourceAsOutputNameFormatContributor extends WorkflowInputNameOutputNameFormatContributorBase
{
  private final WorkflowInputNameSource<?> inputNameSource;
  private final WorkflowElement element;


  public WorkflowInputNameSourceAsOutputNameFormatContributor(WorkflowInputNameSource<?> inputNameSource, WorkflowElement element)
  {
    this.inputNameSource = inputNameSource;
    this.element = element;
  }


  @Override
  protected List<String> getAllInputNames()
  {
    return inputNameSource.getAllInputNames();
  }

  @Override
  protected String getPrimaryInputName()
  {
    final String inputName = inputNameSource.getInputNameFor(element);
    return StringUtils.trimToEmpty(inputName);
  }
}
