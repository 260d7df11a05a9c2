/*
 * A tree item named after a grid preset, with one child: a two-column label/value table of the
 * preset's settings.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;

/**
 * A tree node showing the settings of a grid preset.
 */
public class GridPresetView extends TreeItem {

    public GridPresetView(GridPreset gridPreset) {
        // String.valueOf keeps a null name from failing; it shows as "null".
        super(SafeHtmlUtils.fromString(String.valueOf(gridPreset.getPresetName())));
        FlexTable table = new FlexTable();
        // Each addRow call returns the next free row, so the rows run 0 to 7 in the order written
        // here.
        int row = 0;
        row = addRow(table, row, "Grid type", gridPreset.getGridType());
        row = addRow(table, row, "Grid mode", gridPreset.getGridMode());
        row = addRow(table, row, "DRMAA library", gridPreset.getDrmaaNativeLibPath());
        row = addRow(table, row, "Executable", gridPreset.getGridExecuteablePath());
        row = addRow(table, row, "Shared work directory", gridPreset.getGridSharedWorkDir());
        row = addRow(table, row, "Native specification", gridPreset.getNativeSpecification());
        row = addRow(table, row, "Job category", gridPreset.getJobCategory());
        addRow(table, row, "Memory limit", gridPreset.getMemoryLimit());
        // The table is a child item, so the settings appear when the preset is expanded.
        addItem(table);
    }

    /**
     * Writes the label into column 0 and the value into column 1 of the given row, and returns row
     * + 1. For example, row 0 yields 1.
     */
    private static int addRow(FlexTable table, int row, String label, Object value) {
        table.setText(row, 0, label);
        // A null value shows as the text "null" rather than an empty cell.
        table.setText(row, 1, String.valueOf(value));
        return row + 1;
    }
}
