/*
 * Provides a Swing panel with a table whose top row holds text fields supplied by the caller,
 * shown above the rows of a wrapped data model. setTableModel wraps the model so that row 0 is an
 * extra empty row and the data rows move down by one. For each column that has a text field, it
 * installs an editor and a renderer that show that field in row 0. A document listener on each
 * field keeps markedColumn up to date with the columns whose field is empty, then repaints so
 * those columns draw light gray. Editing is limited to row 0, both by the table and by the
 * editors.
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
	 * Indices of the columns whose text field is currently empty; the renderers read this set at
	 * paint time to gray out the column.
	 */
	private final Set<Integer> markedColumn = new HashSet<Integer>();

	public ColumnMappingTable() {
		super(new BorderLayout());
		// Auto-resize is off so each column keeps at least its 60-pixel minimum width, and the
		// horizontal scrollbar appears for wide inputs.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
	}
	
	private JTextField[] txts = new JTextField[0];
	
	/**
	 * Reuses the fields from the previous call; before any call the array is empty, so no column
	 * gets a field editor.
	 */
	public void setTableModel(final TableModel model) {
		setTableModel(model, txts);
	}

	public void setTableModel(final TableModel model, JTextField[] txts) {
		this.txts = txts;
		
		// Adds one row at the top; a model with 3 rows gives 4 wrapped rows, and wrapped row 2
		// shows model row 1.
		final TableModel wrapped = new TableModel() {

			public int getRowCount() {
				return model.getRowCount()+1;
			}

			public int getColumnCount() {
				return model.getColumnCount();
			}

			public String getColumnName(int columnIndex) {
				return model.getColumnName(columnIndex);
			}

			public Class<?> getColumnClass(int columnIndex) {
				return model.getColumnClass(columnIndex);
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return model.isCellEditable(rowIndex, columnIndex);
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				return rowIndex == 0 ? null : model.getValueAt(rowIndex-1, columnIndex);
			}

			public void setValueAt(Object value, int rowIndex, int columnIndex) {
				if (rowIndex > 0) {
					model.setValueAt(value, rowIndex, columnIndex);
				}
			}

			public void addTableModelListener(TableModelListener l) {
				model.addTableModelListener(l);
			}

			public void removeTableModelListener(TableModelListener l) {
				model.removeTableModelListener(l);
			}
			
		};
		table.setModel(wrapped);
		// Row 0 is sized to 20 pixels so the text field fits, matching the field's minimum height.
		table.setRowHeight(0, 20);
		
		TableColumnModel tcm = table.getColumnModel();
		// Only the first txts.length columns get a field, editor and renderer; later columns keep
		// the table defaults apart from the minimum width.
		for (int i = 0; i < table.getColumnCount(); i++) {
			final TableColumn column = tcm.getColumn(i);
			column.setMinWidth(60);
			if (i < txts.length) {
				final int columnIndex = i;
				final JTextField comp = txts[i];
				comp.getDocument().addDocumentListener(new DocumentListener() {
					
					public void removeUpdate(DocumentEvent e) {
						update();
					}
					
					public void insertUpdate(DocumentEvent e) {
						update();
					}
					
					public void changedUpdate(DocumentEvent e) {
						update();
					}

					private void update() {
						// An empty field marks its column and any text unmarks it, so clearing a
						// field grays out the whole column.
						if (comp.getText().equals("")) { 
							markedColumn.add(columnIndex);
						} else {
							markedColumn.remove(columnIndex);
						}
						// A repaint is needed because the renderers read markedColumn only when
						// they paint.
						table.repaint();
					}
				});
				comp.setMinimumSize(new Dimension(60, 20));
				column.setCellEditor(new DefaultCellEditor(comp) {
					
					private static final long serialVersionUID = 8291010209493184896L;

					@Override
					public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
						// In the top row the editor hands back the shared text field itself, so
						// typing goes straight into that field.
						Component out = row == 0 ? comp : super.getTableCellEditorComponent(table, value, isSelected, row-1, column);
						return out;
					}

					/**
					 * Overriding to only allow editing in the top row, and only when started by a mouse event.
					 */
					public boolean isCellEditable(EventObject e) {
						if (e instanceof MouseEvent) {
							MouseEvent me = (MouseEvent)e;
							int row = ((JTable)e.getSource()).rowAtPoint(me.getPoint());
							return row == 0;
						}
						return false;
					}
					
				});
				column.setCellRenderer(new DefaultTableCellRenderer() {
					
					private static final long serialVersionUID = -5644727658506939301L;
					private Color defaultBgColor = null;
					private Color defaultSelectedBgColor = null;

					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						Component defaultComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row-1, column);
						
						// The first unselected and first selected backgrounds produced by the
						// default renderer are captured once and reused, so a column can return to
						// normal colors after it stops being marked.
						if (!isSelected && defaultBgColor == null) {
							defaultBgColor = defaultComponent.getBackground();
						}
						if (isSelected && defaultSelectedBgColor == null) {
							defaultSelectedBgColor = defaultComponent.getBackground();
						}
						
						// Row 0 paints the text field itself, which makes the field look like part
						// of the table.
						Component out = row == 0 ? comp : defaultComponent;
						if (markedColumn.contains(columnIndex)) {
							out.setBackground(Color.LIGHT_GRAY);
							// The field's background is set as well, so it keeps the same color
							// when it is shown as the editor.
							comp.setBackground(Color.LIGHT_GRAY);
						} else {
							out.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
							comp.setBackground(isSelected && row != 0 ? defaultSelectedBgColor : defaultBgColor);
						}
						return out;
					}
					
				});
			}
		}
	}
	
	public TableModel getTableModel() {
		return table.getModel();
	}
	
	public JTextField[] getTextFields() {
		return txts;
	}
	
	/**
	 * Field initializers run before the constructor body, whatever their place in the source, so
	 * this table already exists when the constructor configures it.
	 */
	private JTable table = new JTable() {

		private static final long serialVersionUID = 6147888877596201736L;

		@Override
		public boolean isCellEditable(int row, int column) {
			// This is the table-level check; the column editors also require that editing starts
			// with a mouse click in row 0.
			return row == 0;
		}
		
	};
}
