/*
 * Wraps a combo box of column names and keeps a separate operator combo box in step with it. Each
 * time a column is selected, the operator list is rebuilt from that column's class in the table
 * model. Numeric columns get comparison operators, others get text operators, and region columns
 * also get overlap operators. The constructor fills an empty criteria field with the first column
 * name.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.util.table.RegionTableEntry;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A value component which allows selection of a table column.
 */

public class ColumnComboComponent extends AbstractValueComponent {

  private final VariantTableModel tableModel;

  final JComboBox<String> columnBox;
  /**
   * Shared with ColumnSelectionListener, which passes this criteria with every column change it
   * reports.
   */
  final FilterCriteria criteria; 

  public ColumnComboComponent(
      final VariantTableModel tableModel,
      final String[] columnNames,
      final JComboBox<FilterCriteriaOperator> operatorBox,
      final FilterCriteria criteria) {
    this.tableModel = tableModel;
    this.criteria = criteria;
    columnBox = new JComboBox<String>(columnNames);
    columnBox.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          refreshOperators(operatorBox);
        }
      }
    });
    // An empty field defaults to the first name, so columnNames must hold at least one entry or
    // indexing it throws ArrayIndexOutOfBoundsException.
    if (criteria.getField().equals("")) {
      criteria.setField(columnNames[0]);
    }
    // Fills the operator box once here, because the item listener only reacts to later selection
    // changes.
    refreshOperators(operatorBox);
  }

  public void addListener(final FilterChangeListener listener) {
    columnBox.addItemListener(new ColumnSelectionListener(this, listener));
  }

  public String getValue() {
    return (String) columnBox.getSelectedItem();
  }

  public void setValue(final String value) {
    if (value == null) {
      columnBox.setSelectedIndex(0);
    } else {
      columnBox.setSelectedItem(value);
    }
  }

  public JComponent getComponent() {
    return columnBox;
  }

  private void refreshOperators(final JComboBox<FilterCriteriaOperator> operatorBox) {
    // The operator box's listeners are detached while its items are removed and added, so those
    // intermediate selection changes do not reach them.
    final ItemListener[] listeners = operatorBox.getItemListeners();
    for (final ItemListener listener : listeners) {
      operatorBox.removeItemListener(listener);
    }
    operatorBox.removeAllItems();
    if (columnBox.getItemCount() == 0) {
      return;
    }
    final int index = columnBox.getSelectedIndex();
    if (index == -1) {
      return;
    }
    // The combo index is used directly as the model column index, so columnNames must list the
    // columns in the model's order.
    final Class<?> selectedType = tableModel.getColumnClass(index);
    if (Number.class.isAssignableFrom(selectedType)) {
      operatorBox.addItem(FilterCriteriaOperator.EQUALS);
      operatorBox.addItem(FilterCriteriaOperator.NOTEQUALS);
      operatorBox.addItem(FilterCriteriaOperator.LESSTHAN);
      operatorBox.addItem(FilterCriteriaOperator.GREATERTHAN);
      operatorBox.addItem(FilterCriteriaOperator.ABSLESSTHAN);
      operatorBox.addItem(FilterCriteriaOperator.ABSGREATERTHAN);
    } else {
      operatorBox.addItem(FilterCriteriaOperator.CONTAINS);
      operatorBox.addItem(FilterCriteriaOperator.CONTAINSNOT);
      operatorBox.addItem(FilterCriteriaOperator.EQUALS);
      operatorBox.addItem(FilterCriteriaOperator.NOTEQUALS);
    }
    // This check runs independently of the Number branch, so a non-numeric region column gets
    // CONTAINS, CONTAINSNOT, EQUALS and NOTEQUALS followed by OVERLAPS and OVERLAPSNOT.
    if (RegionTableEntry.class.isAssignableFrom(selectedType)) {
      operatorBox.addItem(FilterCriteriaOperator.OVERLAPS);
      operatorBox.addItem(FilterCriteriaOperator.OVERLAPSNOT);
    }
    for (final ItemListener listener : listeners) {
      operatorBox.addItemListener(listener);
    }
  }
}
