/*
 * Makes a table cell editor from a combo box that opens its popup list as soon as editing of a
 * cell starts, deferring the popup until the combo box is actually showing.
 */
package com.zalvevio.api.clc.gui.components.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Auto-pops-up combo boxes in tables. */

public class ComboBoxCellEditor extends DefaultCellEditor {
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code DefaultCellEditor} that uses a combo box.
   *
   * @param comboBox
   *          a combo box
   */
  public ComboBoxCellEditor(final JComboBox<?> comboBox ) {
    super( comboBox );
  }

  @Override
  public Component getTableCellEditorComponent(final JTable table,
      final Object value, final boolean isSelected, final int row, final int column) {
    final JComboBox<?> comboBox = (JComboBox<?>)super.getTableCellEditorComponent(table, value, isSelected, row,
        column);
    // Deferred because JTable adds the returned editor to itself only after this method returns;
    // the checks avoid reopening an open list and popping up a box that is no longer on screen.
    SwingUtilities.invokeLater( () -> {
      if ( comboBox.isPopupVisible() ) {
        return;
      }
      if ( !comboBox.isShowing() ) {
        return;
      }
      comboBox.showPopup();
      comboBox.grabFocus();
    } );
    return comboBox;
  }
}
