/*
 * Populator that never changes the parameters it is given.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Default implementation that populates nothing.
 */
public class DefaultControlAlgoParametersPopulator implements ControlAlgoParametersPopulator
{
  @Override
  public boolean populate(WorkflowElement element, AlgoParameters algoParameters)
  {
    // Same answer for every element and parameter set; algoParameters is left as it was.
    return false;
  }
}
