/*
 * Serves algorithm parameters per workflow element, keyed by the element's unique id, in three
 * layers. A mutable copy made for modification wins first. Otherwise an outside override is used,
 * and failing that, parameters read through the retrieval and converted. The first call to
 * getAlgoParametersForModification copies the current parameters and caches the copy, so later
 * calls from either getter return that same edited object. setAlgoParameters writes to the element
 * itself and touches neither map, so a cached copy or override still takes precedence afterwards.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import java.util.HashMap;
import java.util.Map;

public class MutatingWorkbenchAlgoParametersAccessor implements MutatingAlgoParametersAccessor, ExternallyGivenAlgoParametersAccessor
{
  private final WorkflowParametersRetrieval wfParametersRetrieval;
  /**
   * Holds the copies handed out for modification; an entry stays for the life of this accessor.
   */
  private final Map<String, AlgoParameters> elementToMutableAlgoParameters = new HashMap<>();
  /**
   * Overrides are stored as given and returned directly by getAlgoParameters, not copied.
   */
  private final Map<String, AlgoParameters> elementToOverrideOutside = new HashMap<>();

  public MutatingWorkbenchAlgoParametersAccessor(WorkflowParametersRetrieval wfParametersRetrieval)
  {
    this.wfParametersRetrieval = wfParametersRetrieval;
  }

  @Override
  public AlgoParameters getAlgoParameters(WorkflowElement element)
  {
    final String uniqueId = element.getUniqueId();
    final AlgoParameters mutable = elementToMutableAlgoParameters.get(uniqueId);
    if (mutable != null)
      return mutable;

    // Reached only when no mutable copy exists, so an override set later still shows here until a
    // copy is made.
    return getFromRetrievalOrElement(element);
  }

  @Override
  public void setAlgoParameters(WorkflowElement element, AlgoParameters algoParameters)
  {
    final WorkflowElementBeanParameterInternal parameters = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
    element.setParameters(parameters);
  }

  @Override
  public AlgoParameters getAlgoParametersForModification(WorkflowElement element)
  {
    final String uniqueId = element.getUniqueId();
    final AlgoParameters mutable = elementToMutableAlgoParameters.get(uniqueId);
    if (mutable != null)
      return mutable;

    final AlgoParameters original = getFromRetrievalOrElement(element);
    // Copying through asMap and restoreFromMap keeps edits to the copy away from the override or
    // retrieved parameters it came from.
    final AlgoParameters newMutable = new AlgoParameters();
    newMutable.restoreFromMap(original.asMap());

    elementToMutableAlgoParameters.put(uniqueId, newMutable);

    return newMutable;
  }

  @Override
  public void overrideOutside(WorkflowElement element, AlgoParameters algoParameters)
  {
    // Has no effect on an element whose mutable copy already exists, since that copy is looked up
    // first.
    elementToOverrideOutside.put(element.getUniqueId(), algoParameters);
  }

  private AlgoParameters getFromRetrievalOrElement(WorkflowElement element)
  {
    final AlgoParameters overrideOutside = elementToOverrideOutside.get(element.getUniqueId());
    if (overrideOutside != null)
      return overrideOutside;

    // The retrieval must return the internal bean parameter type here, or this cast throws
    // ClassCastException.
    final WorkflowElementBeanParameterInternal parameter = (WorkflowElementBeanParameterInternal) wfParametersRetrieval.getParameters(element);
    final AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameter);
    return algoParameters;
  }
}
