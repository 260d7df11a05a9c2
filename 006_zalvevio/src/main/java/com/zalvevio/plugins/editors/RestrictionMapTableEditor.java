/*
 * Shows the fragments of a RestrictionMap as a table, taking its model from the map's fragment
 * table model instead of building one. It accepts only the exact RestrictionMap class and is not
 * the default editor for it. After the superclass builds the table, the column at index 6 gets
 * ConflictRenderer, which paints non-empty text on a red background and hands missing values to
 * the default String renderer.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public final class RestrictionMapTableEditor extends GeneralTableEditor {
    public static final String PLUGIN_GROUP = "progene";

    /**
     * Exact class match: a subclass of RestrictionMap is rejected, as is a null array or one
     * without exactly one entry.
     */
    public boolean canEdit(final Class<?>[] types) {
        if (types == null || types.length != 1) {
            return false;
        }
        if (!RestrictionMap.class.equals(types[0])) {
            return false;
        }
        return true;
    }

    public boolean isDefaultEditor() {
        return false;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.RestrictionMapTableEditor";
    }

    public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace ws) {
        super.initEditorInstance(manager, models, ws);
    }

    protected RepaintableTableModel createTableModel() {
        // clcTabular must be a RestrictionMap, and its fragment table model must implement
        // RepaintableTableModel, or the casts throw.
        final RestrictionMap map = (RestrictionMap) clcTabular;
        return (RepaintableTableModel) map.getFragmentTableModel();
    }

    protected ClcTable createTable() {
        final ClcTable clcTable = super.createTable();
        // Index 6 is the seventh column of the column model, so the table must have at least seven
        // columns when it is created.
        clcTable.getColumnModel().getColumn(6).setCellRenderer(new ConflictRenderer(clcTable));
        return clcTable;
    }

    /**
     * A wrapping text area, so longer text breaks across lines at word boundaries within the cell.
     */
    protected class ConflictRenderer extends JTextArea implements TableCellRenderer {
        private static final long serialVersionUID = 1162863420993239296L;
        private final Color selectedRed = new Color(200, 0, 0);
        private final Color deselectedRed = new Color(214, 135, 135);
        private final TableCellRenderer defaultRenderer;

        public ConflictRenderer(final JTable table) {
            setLineWrap(true);
            setWrapStyleWord(true);
            // The String default renderer is captured once, at construction, and reused for null
            // and empty cells.
            defaultRenderer = table.getDefaultRenderer(String.class);
        }

        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // Null means no value: the cell shows Not calculated through the default renderer,
            // with its normal selection colours.
            if (value == null) {
                return defaultRenderer.getTableCellRendererComponent(table, "Not calculated", isSelected, hasFocus, row, column);
            }
            final String text = value.toString();
            setText(text);
            // Empty text keeps the normal background by asking the default renderer what it would
            // use; any non-empty text turns the cell red, darker when the row is selected.
            if (text.length() == 0) {
                setBackground(defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).getBackground());
            } else if (isSelected) {
                setBackground(selectedRed);
            } else {
                setBackground(deselectedRed);
            }
            return this;
        }

    }

    public String getName() {
        return "Fragments";
    }

    public String getClcHelpId() {
        return "fragment_table";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/fragment_table");
    }

    public int getPreferredLocation() {
        return 11;
    }
}
