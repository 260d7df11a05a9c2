/*
 * Declares the parameters of a workflow input element, which is one mandatory object key named
 * "workflowinput". The key is labelled "Workflow Input", defaults to null and sits in a
 * single-child group. setToDefault and getKeyObjects both act on that single key, and getClassKey
 * returns this interpreter's fixed identifier.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.CreateList;

import java.util.Collection;

public final class InputWorkflowElementInterpreter extends AlgoParametersInterpreter
{
  private final ParameterGroup theGroup = ParameterGroup.singleChildOf(
      "input-workflow-group",
      "Workflow Input",
      "Input");

  /**
   * Each chained call gives back a wider builder type, so the result is cast to
   * ClcObjectKeyBuilder before the next call.
   */
  public final ClcObjectKey inputKey = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "workflowinput")
      .labelled("Workflow Input"))
      .defaultsToNull())
      .inGroup(theGroup))
      .mandatory())
      .done();

  public InputWorkflowElementInterpreter(final AlgoParameters parameters)
  {
    super(parameters);
  }

  @Override
  public void setToDefault()
  {
    // The declared default is null, so this clears the input.
    inputKey.putDefault();
  }

  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    // The collection holds exactly one key, inputKey.
    return CreateList.of((Key<?>) inputKey);
  }

  public String getClassKey()
  {
    return "inputworkflowelementinterpreter";
  }

}
