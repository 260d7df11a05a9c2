/*
 * Forwards each new column selection of a ColumnComboComponent to a FilterChangeListener. It
 * reports the change as a value change of that component's criteria, reading the selected name
 * from the component's combo box.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ColumnSelectionListener implements ItemListener {
  final FilterChangeListener listener;
  final ColumnComboComponent outer;

  ColumnSelectionListener(ColumnComboComponent outer, final FilterChangeListener listener) {
    this.outer = outer;
    this.listener = listener;
  }

  public void itemStateChanged(final ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      this.listener.onValueChanged(this.outer.criteria, this.outer.columnBox.getSelectedItem());
    }
  }
}
