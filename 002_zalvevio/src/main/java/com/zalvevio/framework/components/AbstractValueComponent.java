package com.zalvevio.framework.components;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;

import java.util.List;

/**
 * An abstract base class for {@link ValueComponent} implementations where getValues
 * returns an empty list and setValues does nothing.
 */

abstract class AbstractValueComponent implements ValueComponent {

  /**
   * The single value is the first element of getValues(), so subclasses that override only the
   * list methods get a matching getValue().
   */
  @Override
  public String getValue() {
    return Null.firstFromList(getValues());
  }

  @Override
  public void setValue(final String value) {
    // Wraps the value in a one-element list. With the default setValues this has no effect.
    setValues(CreateList.of(value));
  }

  @Override
  public List<String> getValues() {
    return CreateList.of();
  }

  @Override
  public void setValues(final List<String> values) {
  }
}
