/*
 * Shows Setting entries as a read-only, single-selection table of name, default mark and
 * save-state text, and maps the selected row back to its Setting. setSettings clears and refills
 * the rows in array order and keeps the array, so getSelectedSetting can use the row index
 * directly as the array index.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.ViewSettingsDialog.SaveState;
import com.zalvevio.api.free.editors.framework.sidepanel.ViewSettingsDialog.Setting;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.ClcTable.DefaultCLCTableCellRenderer;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * A table to show the available view settings for a selected element.
 */
final class ViewSettingsList extends JTable {

  private static final long serialVersionUID = 1L;

  private final DefaultTableModel tableModel;

  private Setting[] settings;

  /**
   * Create a new view settings list.
   */
  ViewSettingsList() {
    setShowGrid(false);
    setIntercellSpacing(new Dimension(1, 0));
    setShowHorizontalLines(false);
    setShowVerticalLines(true);
    setGridColor(CLCStyles.COLOR_TABLE_LINE);

    // Every column is reported as String and no cell can be edited, so all columns use the String
    // renderers set below.
    tableModel = new DefaultTableModel(new String[]{"View Setting", "Default", "Available For"}, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public Class<?> getColumnClass(final int columnIndex) {
        return String.class;
      }

      @Override
      public boolean isCellEditable(final int row, final int column) {
        return false;
      }
    };

    this.setModel(tableModel);
    setDefaultRenderer(String.class, new ClcTable.DefaultCLCTableCellRenderer());
    getColumnModel().getColumn(0).setPreferredWidth(130);
    getColumnModel().getColumn(1).setPreferredWidth(25);
    DefaultCLCTableCellRenderer centeredRenderer = new DefaultCLCTableCellRenderer();
    centeredRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    getColumnModel().getColumn(1).setCellRenderer(centeredRenderer);
    getColumnModel().getColumn(2).setPreferredWidth(100);
    setRowSelectionAllowed(true);
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

  }

  /**
   * Set the list settings.
   */
  void setSettings(final String defaultSettingsName, final Setting[] settings) {
    // Clearing first lets repeated calls replace the rows instead of adding to them.
    tableModel.setRowCount(0);
    for (Setting setting : settings) {
      String type = setting.getSaveState().getDisplayName();
      // The && binds tighter than the ||. With a null default name, only the factory row is
      // checked. With a default of "Compact", every row named "Compact" is checked.
      boolean isDefault = (setting.getSaveState() == SaveState.FACTORY) && (defaultSettingsName == null) ||
                          setting.getName().equals(defaultSettingsName);
      tableModel.addRow(new Object[]{setting.getName(), isDefault ? "✓" : "", type});
    }
    // The array is stored after the rows are added, so row i and settings[i] refer to the same
    // entry.
    this.settings = settings;
  }

  /**
   * @return the selected setting
   */
  Optional<Setting> getSelectedSetting() {
    int selectedRow = getSelectedRow();
    // Before the first setSettings call, or with no selection (row -1), this returns empty.
    if (settings != null && selectedRow >= 0 && selectedRow < settings.length) {
      return Optional.of(settings[selectedRow]);
    } else {
      return Optional.empty();
    }
  }

}
