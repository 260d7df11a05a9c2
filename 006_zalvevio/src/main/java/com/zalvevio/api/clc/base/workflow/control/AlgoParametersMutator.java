package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * Changes must be made on the given object, since modify returns nothing.
 */
public interface AlgoParametersMutator
{
  /**
   * Modify in-place the parameters corresponding to the workflow element.
   *
   * @param algoParameters the parameters to modify.
   */
  void modify(AlgoParameters algoParameters);
}
