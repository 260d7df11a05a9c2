package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Base for the FromSame and FromOther variants, which differ in which execution owns the output
 * element.
 */
public interface CrossOutputToRealOutputMapping
{
  /**
   * @return name of the cross output.
   */
  String getCrossOutputName();

  /**
   * @return the output element of the controlled sub-workflow to which this cross output maps.
   */
  WorkflowElement getOriginalOutputElement();
}
