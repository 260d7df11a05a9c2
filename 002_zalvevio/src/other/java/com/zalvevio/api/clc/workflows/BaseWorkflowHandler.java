/*
 * Adapts a WorkflowHandlerBean to the WorkflowHandler interface by passing every read and write
 * through to the wrapped bean, which holds all of its state. The bean's string fields become enums
 * when read, and an empty value falls back to INPUT or AT_LEAST_ONE. Equality and hashing look
 * only at the type list and the class key, which is the bean id.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.util.List;

final class BaseWorkflowHandler implements WorkflowHandler
{
  /**
   * The constructor keeps the bean it is given rather than a copy, so the setters change that
   * caller's bean; createCopy gives a handler with its own bean.
   */
  private final WorkflowHandlerBean handlerBean;

  BaseWorkflowHandler(final WorkflowHandlerBean handlerBean)
  {
    this.handlerBean = handlerBean;
  }

  @Override
  public ConnectedType getConnectedType()
  {
    final String type = handlerBean.getConnectedType();
    // valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // non-empty string.
    return Null.isEmpty(type) ? ConnectedType.INPUT : ConnectedType.valueOf(type);
  }

  public WorkflowHandler createCopy()
  {
    // The copy wraps a new bean from the bean's copy constructor, so setMultiplicity or setTypes
    // on the copy write to that new bean and not to this one.
    return new BaseWorkflowHandler(new WorkflowHandlerBean(handlerBean));
  }

  @Override
  public Multiplicity getMultiplicity()
  {
    final String multi = handlerBean.getMultiplicity();
    return Null.isEmpty(multi) ? Multiplicity.AT_LEAST_ONE : Multiplicity.valueOf(multi);
  }

  @Override
  public void setMultiplicity(final Multiplicity multiplicity)
  {
    // The enum is stored in its toString form, and getMultiplicity reads it back with valueOf.
    handlerBean.setMultiplicity(multiplicity.toString());
  }

  @Override
  public boolean isModifying()
  {
    return handlerBean.isModifying();
  }

  @Override
  public String getDescription()
  {
    return handlerBean.getDescription();
  }

  @Override
  public String getName()
  {
    return handlerBean.getName();
  }

  @Override
  public String getClassKey()
  {
    return handlerBean.getId();
  }

  @Override
  public List<String> getTypes()
  {
    return handlerBean.getTypes();
  }

  @Override
  public void setTypes(final List<String> types)
  {
    handlerBean.setTypes(types);
  }

  @Override
  public String toString()
  {
    return handlerBean.toString();
  }

  @Override
  public boolean equals(final Object o)
  {
    if(!(o instanceof BaseWorkflowHandler))
    {
      return false;
    }
    final BaseWorkflowHandler other = (BaseWorkflowHandler)o;
    // Name, description, multiplicity and connected type are ignored, so handlers with the same
    // types and id are equal even if those differ.
    return getTypes().equals(other.getTypes()) && getClassKey().equals(other.getClassKey());
  }

  @Override
  public int hashCode()
  {
    // Uses the same two fields as equals, so equal handlers get equal hashes.
    return 42 + 31 * getTypes().hashCode() + getClassKey().hashCode();
  }
}
