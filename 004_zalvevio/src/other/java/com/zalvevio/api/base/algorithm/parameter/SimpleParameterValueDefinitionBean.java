/*
 * Holds a single type-name string as a parameter value definition, and during serialization swaps
 * itself for a SimpleParameterValueDefinitionBeanValue carrying that string, which restoreState
 * copies back.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.SimpleParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * Implementing ClcBean lets ParameterFactoryImpl's checkAuthenticity accept this definition.
 */
public class SimpleParameterValueDefinitionBean<T> implements ParameterValueDefinition<T>, ClcBean {
  
  private String definition;
    
  /**
   * Leaves definition null until setDefinition or restoreState fills it.
   */
  public SimpleParameterValueDefinitionBean() {
  }
  
  public SimpleParameterValueDefinitionBean(String definition) {
    this.definition = definition;
  }
  
  @Override
  public String getDefinition() {
    return definition;
  }
  
  public void setDefinition(String definition) {
    this.definition = definition;
  }


  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Java serialization writes this returned value object in place of the bean.
    final SimpleParameterValueDefinitionBeanValue value = new SimpleParameterValueDefinitionBeanValue();
    value.definition = definition;
    return value;
  }
  
  @Override
  public void restoreState(Object state) throws ObjectStreamException {
    // Any state that is not a SimpleParameterValueDefinitionBeanValue throws ClassCastException
    // here.
    final SimpleParameterValueDefinitionBeanValue value = (SimpleParameterValueDefinitionBeanValue)state;
    this.definition = value.definition;
  }

  
}
