/*
 * Holds a workflow element's parameters as a map of algorithm parameters keyed by name. It can be
 * built from AlgoParameters or from a map, or read back from a WorkflowElement by a cast.
 * createCopy deep-clones the map. Equality, hashing and toString depend on the map alone, and a
 * null map counts as a value of its own.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;

import java.io.Serializable;
import java.util.Map;

public final class WorkflowElementBeanParameterInternal extends WorkflowElementBeanParameter implements Serializable
{
  private static final long serialVersionUID = 5393821383854431972L;


  /**
   * createFrom and the setter keep the caller's map without copying it, so later changes to that
   * map show up here; only createCopy makes a separate map.
   */
  private Map<String, Parameter<?>> internalAlgoParameters;

  public static WorkflowElementBeanParameterInternal createFrom(AlgoParameters algoParameters)
  {
    return createFrom(algoParameters.asMap());
  }

  public static WorkflowElementBeanParameterInternal getFrom(WorkflowElement el)
  {
    // The cast throws ClassCastException when the element's parameters are any other
    // WorkflowElementBeanParameter type.
    return (WorkflowElementBeanParameterInternal)el.getParameters();
  }

  public static WorkflowElementBeanParameterInternal createFrom(Map<String, Parameter<?>> parameters)
  {
    WorkflowElementBeanParameterInternal res = new WorkflowElementBeanParameterInternal();
    res.setInternalAlgoParameters(parameters);
    return res;
  }

  @Override
  public WorkflowElementBeanParameterInternal createCopy()
  {
     WorkflowElementBeanParameterInternal res = new WorkflowElementBeanParameterInternal();
     // The map is deep-cloned rather than shared, so editing parameters in the copy leaves the
     // original element's parameters as they were.
     res.internalAlgoParameters = CollectionTools.createDeepCloneOf(internalAlgoParameters);
     return  res;
  }

  public Map<String, Parameter<?>> getInternalAlgoParameters()
  {
    return internalAlgoParameters;
  }

  public void setInternalAlgoParameters(Map<String, Parameter<?>> internalAlgoParameters)
  {
    this.internalAlgoParameters = internalAlgoParameters;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null map hashes to 0; equals treats two null maps as equal, so the hash agrees with it.
    result = prime * result + ((internalAlgoParameters == null) ? 0 : internalAlgoParameters.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    if(obj == null)
    {
      return false;
    }
    // Comparing classes rejects objects of any other type, including other
    // WorkflowElementBeanParameter types.
    if(getClass() != obj.getClass())
    {
      return false;
    }
    WorkflowElementBeanParameterInternal other = (WorkflowElementBeanParameterInternal) obj;
    if(internalAlgoParameters == null)
    {
      if(other.internalAlgoParameters != null)
      {
        return false;
      }
    }
    else
      if(!internalAlgoParameters.equals(other.internalAlgoParameters))
      {
        return false;
      }
    return true;
  }

  @Override
  public String toString()
  {
    return "WorkflowElementBeanParameter [internalAlgoParameters=" + internalAlgoParameters + "]";
  }
}
