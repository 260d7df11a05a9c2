/*
 * A Swing panel that shows a scrollable table with one editable text field per column above the
 * rows of a supplied model. setTableModel wraps the given model so that view row 0 is blank and
 * each later view row reads the model row one above it. For each column that has a text field at
 * the same index, it installs a document listener, a cell editor and a renderer, and all three
 * share that field. Emptying a field adds its column index to markedColumn. The renderer reads
 * that set to paint the whole column light gray, and the listener repaints the table so the change
 * shows at once.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class ColumnMappingTable extends JPanel {
    private static final long serialVersionUID = -1845038621545852030L;

    /**
     * Indices of the columns whose text field is currently empty. Document listeners write it and
     * the renderers read it. A field that is already empty when setTableModel runs is not marked
     * until its text changes.
     */
    private final Set<Integer> markedColumn = new HashSet<>();
    /**
     * Editing is limited to view row 0 here, whatever the wrapped model's isCellEditable answers.
     */
    private JTable table = new JTable() {
        private static final long serialVersionUID = 6147888877596201736L;

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the header row of text fields can be edited.
            return (row == 0);
        }
    };

    /**
     * Holds the text fields, matched to columns by index. It starts as an empty array, so calling
     * the one-argument setTableModel before the two-argument form installs no editors or
     * renderers.
     */
    private JTextField[] txts = new JTextField[]{};

    public ColumnMappingTable() {
        super(new BorderLayout());
        // With auto-resize off, columns keep their width and the horizontal scrollbar can appear.
        // Column reordering is disabled because a column's index ties it to its text field and to
        // markedColumn.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnSelectionAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane spAllData = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(spAllData);
    }

    /**
     * Reuses the text fields passed to the previous two-argument call.
     */
    public void setTableModel(TableModel tm) {
        setTableModel(tm, txts);
    }

    public void setTableModel(final TableModel tm, JTextField[] txts) {
        this.txts = txts;
        // Wrapping model that adds one extra row at the top for the text fields and passes the
        // column metadata and listeners straight through to tm.
        TableModel model = new TableModel() {
            @Override
            public int getRowCount() {
                // For example, a model with 3 rows gives a table of 4 rows.
                return tm.getRowCount() + 1;
            }

            @Override
            public int getColumnCount() {
                return tm.getColumnCount();
            }

            @Override
            public String getColumnName(int index) {
                return tm.getColumnName(index);
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return tm.getColumnClass(columnIndex);
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return tm.isCellEditable(rowIndex, columnIndex);
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // Row 0 has no value, and view row 2 reads model row 1.
                return rowIndex == 0 ? null : tm.getValueAt(rowIndex - 1, columnIndex);
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if (rowIndex > 0) tm.setValueAt(aValue, rowIndex, columnIndex);
            }

            @Override
            public void addTableModelListener(TableModelListener l) {
                tm.addTableModelListener(l);
            }

            @Override
            public void removeTableModelListener(TableModelListener l) {
                tm.removeTableModelListener(l);
            }
        };

        table.setModel(model);
        // Row 0 is made 20 pixels high to match the minimum height given to each text field.
        table.setRowHeight(0, 20);
        TableColumnModel columnModel = table.getColumnModel();
        for (int j = 0; j < table.getColumnCount(); j++) {
            TableColumn column = columnModel.getColumn(j);
            column.setMinWidth(60);
            // Columns past the end of the text-field array keep the default editor and renderer.
            if (j < txts.length) {
                final JTextField textField = txts[j];
                final int columnIndex = j;
                textField.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        update();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        update();
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        update();
                    }

                    private void update() {
                        if (textField.getText().equals("")) {
                            markedColumn.add(columnIndex);
                        } else {
                            markedColumn.remove(columnIndex);
                        }
                        // A repaint is needed because changing markedColumn fires no table model
                        // event.
                        table.repaint();
                    }
                });

                textField.setMinimumSize(new Dimension(60, 20));
                DefaultCellEditor ce = new DefaultCellEditor(textField) {
                    private static final long serialVersionUID = 8291010209493184896L;

                    @Override
                    public Component getTableCellEditorComponent(JTable table, Object value,
                                                                 boolean isSelected, int row, int column) {
                        // In row 0 the shared text field itself is the editor.
                        return row == 0 ? textField : super.getTableCellEditorComponent(table, value, isSelected, row - 1,
                                column);
                    }

                    @Override
                    public boolean isCellEditable(EventObject eo) {
                        // Only a mouse press on row 0 starts editing. Keyboard and other events
                        // never do.
                        if (eo instanceof MouseEvent) {
                            MouseEvent e = (MouseEvent) eo;
                            int row = ((JTable) eo.getSource()).rowAtPoint(e.getPoint());
                            return row == 0;
                        }

                        return false;
                    }
                };
                column.setCellEditor(ce);
                DefaultTableCellRenderer r = new DefaultTableCellRenderer() {
                    private static final long serialVersionUID = -5644727658506939301L;
                    // These fields cache the first unselected and selected backgrounds the default
                    // renderer produces. They are used to restore a column's colour once it is no
                    // longer marked, because a colour set with setBackground would otherwise stay.
                    private Color defaultBgColor = null;
                    private Color defaultSelectedBgColor = null;

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                                                                   boolean isSelected, boolean hasFocus, int row, int column) {
                        // The default renderer is asked for a component on every row, including
                        // row 0, so that the default colours get captured even while only the text
                        // field is visible.
                        Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                row - 1, column);
                        if (!isSelected && defaultBgColor == null) defaultBgColor = renderer.getBackground();
                        if (isSelected && defaultSelectedBgColor == null)
                            defaultSelectedBgColor = renderer.getBackground();
                        Component result = row == 0 ? textField : renderer;
                        if (markedColumn.contains(columnIndex)) {
                            result.setBackground(Color.LIGHT_GRAY);
                            // The text field is coloured as well, so it matches its column both
                            // when it is rendered and when it is being edited.
                            textField.setBackground(Color.LIGHT_GRAY);
                        } else {
                            // The selection colour applies only to data rows. The text-field row
                            // keeps the normal background.
                            result.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
                            textField.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
                        }
                        return result;

                    }
                };
                column.setCellRenderer(r);
            }
        }
    }

    /**
     * Returns the wrapping model with the extra top row, not the model that was passed in.
     */
    public TableModel getTableModel() {
        return table.getModel();
    }

    /**
     * Returns the array itself, not a copy.
     */
    public JTextField[] getTextFields() {
        return txts;
    }
}
