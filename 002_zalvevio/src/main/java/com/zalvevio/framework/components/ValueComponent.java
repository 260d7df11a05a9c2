package com.zalvevio.framework.components;

import java.util.List;

import javax.swing.JComponent;

/**
 * An interface showing a special UI for choosing a filter
 * value. The UI can be shown as a component with a getComponent()
 * call, while listeners can be connected through the addListener
 * call. Values can be read and set likewise.
 */

public interface ValueComponent {

  /**
   * Registers a listener for the value component.
   * 
   * @param listener the listener 
   */
  void addListener(final FilterChangeListener listener);

  /**
   * Returns the component used for visualizing the value.
   * @return a component object
   */
  JComponent getComponent();

  /**
   * Returns a single value of a component.
   * @return the value of the component
   * @see {@link #getValues()}
   */
  String getValue();

  /**
   * Returns a list of string values of the component.
   * @return the value of the component
   */
  List<String> getValues();

  /**
   * Sets a list of string values as the current value of the component.
   * @param values the values
   */
  void setValues(final List<String> values);

  /**
   * Sets a single string value as the current value of the component.
   * @param value the value
   */
  void setValue(final String value);
}
