package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

/**
 * Accessor which also allows for overriding the normal behaviour for specific elements.
 */
public interface ExternallyGivenAlgoParametersAccessor extends AlgoParametersAccessor
{
  /**
   * Configure the algorithm parameters of a given element to be overriden by the parameters
   * in this call.
   *
   * @param element            the element to override.
   * @param outsideParameters the parameters
   */
  void overrideOutside(WorkflowElement element, AlgoParameters outsideParameters);
}
