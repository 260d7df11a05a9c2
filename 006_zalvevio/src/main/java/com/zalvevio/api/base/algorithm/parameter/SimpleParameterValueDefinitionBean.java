/*
 * Holds a value definition as one free-text string, and trades it for a separate value object that
 * carries only that string: writeReplace builds the object, and restoreState copies the string
 * back.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.SimpleParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

public class SimpleParameterValueDefinitionBean<T> implements ParameterValueDefinition<T>, ClcBean
{
  private String definition;
  /**
   * Leaves definition null until setDefinition or restoreState sets it.
   */
  public SimpleParameterValueDefinitionBean()
  {
    
  }
  public SimpleParameterValueDefinitionBean(String definition)
  {
    this.definition = definition;
  }
  @Override
  public String getDefinition()
  {
    return definition;
  }
  public void setDefinition(String definition)
  {
    this.definition = definition;
  }
  
  @Override
  public Object writeReplace()
      throws ObjectStreamException
  {
    SimpleParameterValueDefinitionBeanValue val = new SimpleParameterValueDefinitionBeanValue();
    val.definition = definition;
    return val;
  }
  
  @Override
  public void restoreState(Object value)
      throws ObjectStreamException
  {
    // Any value that is not a SimpleParameterValueDefinitionBeanValue fails here with a
    // ClassCastException.
    SimpleParameterValueDefinitionBeanValue val = (SimpleParameterValueDefinitionBeanValue)value;
    this.definition = val.definition;
  }
}
