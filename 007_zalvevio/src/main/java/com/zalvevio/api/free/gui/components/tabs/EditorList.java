/*
 * Shows one row per editor in a JTable with an icon column and a name column, a hidden header, and
 * rows kept sorted by case-insensitive name as they are added. Each row stores the editor's menu
 * icon and a sample editor instance taken from the workbench's editor manager. One shared renderer
 * draws column 0 as a centred icon with no text and column 1 as the editor's name. Every selection
 * change passes the selected editors, in row order, to the abstract editorsSelected.
 */
package com.zalvevio.api.free.gui.components.tabs;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;

abstract class EditorList extends JTable {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "EditorList");
    private DefaultTableModel tableModel;
    private WorkbenchManager manager;

    /**
     * Create a new, empty list of editors
     */
    public EditorList(WorkbenchManager workbenchManager) {
        manager = workbenchManager;
        // setup
        setShowGrid(false);
        setIntercellSpacing(new Dimension(1, 0));
        setShowHorizontalLines(false);
        setShowVerticalLines(true);

        setGridColor(CLCStyles.COLOR_TABLE_LINE);

        // create table model
        tableModel = new DefaultTableModel(new String[] { "Icon", "Name" }, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // These column classes decide which default renderer JTable picks; both classes
                // are mapped to the same renderer further down.
                if (columnIndex == 0) {
                    return Icon.class;
                }
                return Editor.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is read-only, so clicks only change the selection.
                return false;
            }
        };
        TableCellRenderer renderer = new ClcTable.DefaultCLCTableCellRenderer() {

            private static final long serialVersionUID = -5900222924915816713L;

            @Override
            public Component getLocalTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {

                // Passes "NA" instead of the real value, so the superclass only sets up colours
                // and borders; the icon and text are set below.
                Component c = super.getLocalTableCellRendererComponent(table, "NA", isSelected,
                        hasFocus, row, column);

                try {

                    setHorizontalAlignment(SwingConstants.LEFT);

                    if (isSelected) {
                        setForeground(Color.white);
                    } else {
                        setForeground(Color.black);
                    }

                    // Any cast failure here, for example a column 0 value that is not an Icon,
                    // lands in the catch below, is logged as a warning, and the component is
                    // returned as it is.
                    if (column == 0) {
                        ((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
                        ((JLabel) c).setIcon((Icon) value);
                        ((JLabel) c).setText("");
                    } else {
                        ((JLabel) c).setIcon(null);
                        ((JLabel) c).setText(((Editor) value).getName());
                    }

                } catch (Exception e) {
                    LOGGER.warn(
                            "The stack trace below describes an error during rendering of the editor table in the view settings preference. It is harmless but printed out for the sake of completeness.",
                            e);
                }
                return c;
            }

            @Override
            protected void setToolTip(Object value, Component c, int row, int column) {
                // An empty tooltip is passed for every cell, whatever the value.
                super.setToolTip("", c, row, column);
            }
        };
        setModel(tableModel);
        setDefaultRenderer(Editor.class, renderer);
        setDefaultRenderer(Icon.class, renderer);
        // adjust column size
        getTableHeader().setPreferredSize(new Dimension(0, 0)); // make header invisible
        Enumeration<TableColumn> e = getColumnModel().getColumns();
        // Widths in model column order, 20 for the icon and 200 for the name; the array has one
        // entry for each of the two columns the model defines.
        int[] sizes = { 20, 200 };
        int i = 0;
        while (e.hasMoreElements()) {
            TableColumn c = e.nextElement();
            c.setPreferredWidth(sizes[i]);
            i++;
        }
        // add listener
        setRowSelectionAllowed(true);
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // Fires for every selection event, including the intermediate ones while a drag
            // selection is still adjusting.
            public void valueChanged(ListSelectionEvent e) {
                List<Editor> editors = getSelectedEditors();
                editorsSelected(editors);
            }

        });
    }

    /**
     * Add the specified editor to the list
     * 
     * @param editorID
     *            key for the editor to add
     */
    public void addEditor(String editorID) {
        Editor ed = manager.getEditorManager().getSampleEditorInstance(editorID);
        Object[] rowData = { ed.getMenuIcon(), ed };
        int rowCnt = tableModel.getRowCount();
        boolean found = false;
        // insert the new row where it keeps the list sorted by name
        for (int index = 0; index < rowCnt; index++) {
            Editor rowEditor = (Editor) tableModel.getValueAt(index, 1);
            // Inserts before the first row whose lowercased name sorts at or after the new one.
            // For example, with rows "Alpha" and "Gamma", adding "beta" fails against "alpha",
            // matches "gamma", and goes in at index 1; equal names go in front of the existing
            // row.
            if (ed.getName().toLowerCase().compareTo(rowEditor.getName().toLowerCase()) <= 0) {
                tableModel.insertRow(index, rowData);
                found = true;
                break;
            }
        }
        // The new name sorts after every row, or the table is empty, so it is appended.
        if (!found) {
            tableModel.addRow(rowData);
        }
    }

    /**
     * Method that is called when the selection is updated.
     * 
     * @param editors
     *            Currently selected editors
     */
    public abstract void editorsSelected(List<Editor> editors);

    /**
     * @return A list of the currently selected editors
     */
    public List<Editor> getSelectedEditors() {
        List<Editor> editors = new ArrayList<Editor>();
        int[] rows = getSelectedRows();
        for (int j = 0; j < rows.length; j++) {
            // Column 1 holds the Editor instance put there by addEditor.
            Editor ed = (Editor) getValueAt(rows[j], 1);
            editors.add(ed);
        }
        return editors;
    }
}
