/*
 * Shows a data table whose extra top row holds one text field per column, where the user types a
 * target for each column above the data. setTableModel wraps the given model so table row 0 is the
 * field row and table row n shows model row n-1. For each column that has a field, it installs an
 * editor that hands out the field for row 0 and a renderer that draws it there. A document
 * listener on each field keeps markedColumn in step with whether the field is empty, and the
 * renderer greys marked columns.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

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

/**
 * Table to map metadata columns to internal columns. The first row of the table is a JTextField.
 */

class ColumnMappingTable extends JPanel {

	private static final long serialVersionUID = -1845038621545852030L;

	/**
	 * Text fields for the top row, indexed by column. The array is empty until setTableModel is
	 * given one, and the one-argument setTableModel reuses whatever array was last set.
	 */
	private JTextField[] txts = new JTextField[0];

	/**
	 * Indexes of columns whose text field was empty after its last document change. The field
	 * listeners write this set and the renderers read it.
	 */
	private final Set<Integer> markedColumn = new HashSet<Integer>();

	private JTable table = new JTable() {

		private static final long serialVersionUID = 6147888877596201736L;

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the top row is editable, so data rows can never be edited in place. This
			// override answers before the model's own isCellEditable is consulted.
			return row == 0;
		}
	};

	/**
	 * Creates a new mapping table.
	 */
	public ColumnMappingTable() {
		super(new BorderLayout());
		// Columns keep their own widths, at least 60 pixels each as set later. A horizontal scroll
		// bar appears when the columns are wider than the panel, instead of the columns being
		// squeezed to fit.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
	}

	/**
	 * Sets the table model, this should not be changed.
	 * 
	 * @param tableModel
	 */
	public void setTableModel(TableModel tableModel) {
		setTableModel(tableModel, txts);
	}

	/**
	 * Sets a table model and text fields, this should not be changed.
	 * 
	 * @param model
	 * @param txts
	 */
	@SuppressWarnings("rawtypes")
	public void setTableModel(final TableModel model, final JTextField[] txts) {
		this.txts = txts;
		// Wrapper that adds one row on top: with a model of 3 rows the table has 4, row 0 yields
		// null and table row 2 reads model row 1.
		TableModel tmp = new TableModel() {
			@Override
			public int getRowCount() {
				return model.getRowCount() + 1;
			}

			@Override
			public int getColumnCount() {
				return model.getColumnCount();
			}

			@Override
			public String getColumnName(int col) {
				return model.getColumnName(col);
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return model.getColumnClass(col);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return model.isCellEditable(row, col);
			}

			@Override
			public Object getValueAt(int row, int col) {
				return row == 0 ? null : model.getValueAt(row - 1, col);
			}

			@Override
			public void setValueAt(Object aValue, int row, int col) {
				if (row > 0) {
					model.setValueAt(aValue, row, col);
				}
			}

			@Override
			public void addTableModelListener(TableModelListener l) {
				model.addTableModelListener(l);
			}

			@Override
			public void removeTableModelListener(TableModelListener l) {
				model.removeTableModelListener(l);
			}
		};
		table.setModel(tmp);
		// Only the field row gets a fixed 20-pixel height, matching the fields' minimum size.
		table.setRowHeight(0, 20);
		final TableColumnModel mod = table.getColumnModel();
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn col = mod.getColumn(i);

			col.setMinWidth(60);

			// Columns beyond the array length keep the default editor and renderer and get no
			// field.
			if (i < txts.length) {
				final JTextField comp = txts[i];
				final int columnIndex = i;
				comp.getDocument().addDocumentListener(new DocumentListener() {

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
						// An empty field marks the column. Since only document changes call this,
						// a field that starts empty stays unmarked until its text changes.
						if (comp.getText().equals("")) {
							markedColumn.add(columnIndex);
						} else {
							markedColumn.remove(columnIndex);
						}
						table.repaint();
					}
				});
				comp.setMinimumSize(new Dimension(60, 20));
				col.setCellEditor(new DefaultCellEditor(comp) {

					private static final long serialVersionUID = 8291010209493184896L;

					@Override
					public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
							int column) {
						return row == 0 ? comp : super.getTableCellEditorComponent(table, value, isSelected, row - 1, column);
					}

					@Override
					public boolean isCellEditable(EventObject anEvent) {
						// Editing starts only from a mouse event that lands on row 0; key presses
						// and other events never open the editor.
						if (anEvent instanceof MouseEvent) {
							MouseEvent evt = (MouseEvent) anEvent;
							return ((JTable) anEvent.getSource()).rowAtPoint(evt.getPoint()) == 0;
						}
						return false;
					}
				});
				col.setCellRenderer(new DefaultTableCellRenderer() {

					private static final long serialVersionUID = -5644727658506939301L;
					private Color defaultBgColor = null;
					private Color defaultSelectedBgColor = null;

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						Component rendererComp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row - 1, column);
						// The normal and selected backgrounds are captured the first time each
						// state is rendered, so they can be restored after a column stops being
						// marked.
						if (!isSelected && defaultBgColor == null) defaultBgColor = rendererComp.getBackground();
						if (isSelected && defaultSelectedBgColor == null) defaultSelectedBgColor = rendererComp.getBackground();
						// the first row shows the column's text field
						Component shown = (row == 0) ? comp : rendererComp;
						if (markedColumn.contains(columnIndex)) {
							shown.setBackground(Color.LIGHT_GRAY);
							comp.setBackground(Color.LIGHT_GRAY);
						} else {
							shown.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
							comp.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
						}
						return shown;
					}

				});
			}
		}
	}

	/**
	 * @return the table model.
	 */
	public TableModel getTableModel() {
		return table.getModel();
	}

	/**
	 * Returns the TextFields associated with the first row of the table.
	 * 
	 * @return the text fields.
	 */
	public JTextField[] getTextFields() {
		return txts;
	}

}
