/*
 * Shows the step model's sequences in a sortable, single-selection table and, on commit, stores
 * the chosen one in the model as the sequence to insert. getUI builds the panel only once. It
 * first fills the table through fillTable, which also notes the row of the clicked-on sequence so
 * that SequenceCellRenderer can show that row bold with a " [Vector]" suffix. Mouse clicks on the
 * table set the model's commitable flag from the selection and fire a model change. commit reads
 * the selected row back through the sorter, so getUI must have run before commit is called.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.datatypes.ClcDynamicTableModel;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class CloningInsert1WizardStepView extends ClcWizardStepView {

	private ClcWizardStepLayout panel;
	private InsertSequenceStepModel currentModel = null;
	private StandardLayout upperPanel;
	private JTable insetTable = null;
	private TableSorter insetSorter = null;
	private Sequence clickedOnSequence = null;
	/**
	 * Index recorded by fillTable for the clicked-on sequence; it stays -1 when no listed sequence
	 * equals it, so no row is marked.
	 */
	private int clickedOnSequenceRow = -1;

	public CloningInsert1WizardStepView(InsertSequenceStepModel currentModel, Sequence clickedOnSequence) {
		super(currentModel);
		this.currentModel = currentModel;
		this.clickedOnSequence = clickedOnSequence;
	}

	/**
	 * Converts a view row, which sorting reorders, into the row index of the unsorted model
	 * wrapped by the sorter. It depends on insetTable, which exists only after getUI.
	 */
	private int getActualRow(int row) {
		return ((TableSorter) insetTable.getModel()).modelIndex(row);
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean commit() {
		// Proceeds only when the model is commitable and a row is selected. Otherwise the step is
		// marked not commitable and listeners are told, so commit returns false. On success, the
		// same sorter-mapped index goes to the sequence lookup and to all six start/end setters.
		if (currentModel.isCommitable() && insetTable.getSelectedRow() != -1) {
			Sequence insertSequence = (Sequence) currentModel.getSequences().get(getActualRow(insetTable.getSelectedRow()));
			currentModel.setStartRow(getActualRow(insetTable.getSelectedRow()));
			currentModel.setEndRow(getActualRow(insetTable.getSelectedRow()));
			currentModel.setStartDetailRow(getActualRow(insetTable.getSelectedRow()));
			currentModel.setEndDetailRow(getActualRow(insetTable.getSelectedRow()));
			currentModel.setStartPosition(getActualRow(insetTable.getSelectedRow()));
			currentModel.setEndPosition(getActualRow(insetTable.getSelectedRow()));
			// The model takes an array, so the single chosen sequence is wrapped in a one-element
			// array.
			currentModel.setInsertSequence(new Sequence[]{insertSequence});
		}
		else {
			currentModel.setCommitable(false);
			currentModel.fireModelChanged();
		}

		return currentModel.isCommitable();
	}

	@SuppressWarnings("serial")
	@Override
	public JComponent getUI() {
		if (panel == null) {
			panel = new ClcWizardStepLayout();

			// makes the upper panel
			upperPanel = new StandardLayout();
			// Columns 3 and 4 hold comma-separated enzyme names and get a wrapped HTML tooltip.
			// The other columns use the cell's plain text.
			ClcDynamicTableModel insetTableModel = new ClcDynamicTableModel(new String[]{"Name", "Length", "Overhangs", "Compatible ends left",
					"Compatible ends right"})
			{
				@Override
				public String getDescription(int jrow, int column) {
					String description = getValueAt(jrow, column).toString();
					if (column >= 3) {
						description = getListOfEnzymesToolTip(getValueAt(jrow, column).toString());
					}
					return description;
				}
			};
			// The sorter wraps the model and is filled before the table is built on it, so the
			// table starts with all rows.
			insetSorter = new TableSorter(insetTableModel);
			fillTable(insetTableModel);
			insetTable = new ClcTable(insetSorter) {
				String[] headerTooltips = new String[]{"Name of the Sequence", "The length of the sequence including overhangs",
						"The overhangs of the sequence", "All enzymes with a compatible end", "All enzymes with a compatible end"};

				@Override
				protected JTableHeader createDefaultTableHeader() {
					return new JTableHeader(columnModel) {
						@Override
						public String getToolTipText(MouseEvent e) {
							java.awt.Point p = e.getPoint();
							int index = columnModel.getColumnIndexAtX(p.x);
							// Header tooltips are looked up by model column index, not by screen
							// position.
							int realIndex = columnModel.getColumn(index).getModelIndex();
							return headerTooltips[realIndex];
						}
					};
				}

				@Override
				public String getToolTipText(MouseEvent e) {
					Point p = e.getPoint();
					int column = columnAtPoint(p);
					int jrow = rowAtPoint(p);
					// The row is mapped to the model because descriptions come from the unsorted
					// model. The view column is passed on directly, which holds only because
					// column reordering is turned off below.
					if (column >= 0 && jrow >= 0 && jrow < getRowCount()) {
						int row = getActualRow(jrow);
						return ((ClcDynamicTableModel) insetTableModel).getDescription(row, column);
					}
					return null;
				}

			};

			insetTable.setRowHeight(70);
			insetTable.getColumnModel().getColumn(0).setCellRenderer(new SequenceCellRenderer());
			insetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			insetTable.setPreferredScrollableViewportSize(new Dimension(625, 300));
			((TableSorter) insetTable.getModel()).setTableHeader(insetTable.getTableHeader());
			insetTable.getTableHeader().setReorderingAllowed(false);
			((TableSorter) insetTable.getModel()).setSortingStatus(0, -1);
			insetTable.getColumnModel().getColumn(1).setPreferredWidth(20);

			// Only mouse clicks update the commitable flag. commit checks the selection again in
			// any case.
			insetTable.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent event) {
					if (insetTable.getSelectedRowCount() > 0) {
						currentModel.setCommitable(true);

					}
					else {
						currentModel.setCommitable(false);
					}
					currentModel.fireModelChanged();
				}
			});

			JScrollPane insetTableScrollPane = new JScrollPane(insetTable) {
				@Override
				public Dimension getMinimumSize() {
					return getPreferredSize();
				}
			};

			upperPanel.addComp(insetTableScrollPane);

			panel.addComponentGroupAbove("Select sequence to be inserted", upperPanel);
		}

		return this.panel;
	}

	private ClcDynamicTableModel fillTable(ClcDynamicTableModel tableModel) {
		for (int i = 0; i < currentModel.getSequences().size(); i++) {
			Sequence sequence = (Sequence) (currentModel.getSequences().get(i));
			// Sequences of length 0 or 1 are skipped and get no table row.
			if (sequence.getLength() > 1) {
				List entries = currentModel.describeSequence(sequence);

				if (sequence.equals(clickedOnSequence)) {
					// This records the loop index into getSequences(), not a count of added rows.
					clickedOnSequenceRow = i;

				}
				tableModel.addRow(entries);
			}
		}

		return tableModel;
	}

	/**
	 * Builds an HTML tooltip that puts a line break after every 8 names. For example, "A,B"
	 * becomes "<html>A, B, </html>", and the final replace trims it to "<html>A, B</html>". An
	 * empty input gives "<html></html>".
	 */
	private String getListOfEnzymesToolTip(String enzymes) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		if (enzymes.length() > 0) {
			String[] enzymeNames = enzymes.split(",");
			int i = 0;

			for (int ii = 0; ii < enzymeNames.length; ii++) {
				i++;
				sb.append(enzymeNames[ii] + ", ");
				if (i == 8) {
					sb.append("<br>");
					i = 0;
				}

			}
		}
		sb.append("</html>");
		return sb.toString().replaceFirst("(, </html>)$", "</html>");
	}
	
	/**
	 * Left empty; the table is filled only once, when getUI first builds it.
	 */
	@Override
	public void updateUI() {
	}

	/**
	 * Renders column 0 as a borderless, read-only text field. The single instance is reconfigured
	 * on every call.
	 */
	private class SequenceCellRenderer extends JTextField implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public SequenceCellRenderer() {
			setEditable(false);
			setBorder(null);
		}

		@SuppressWarnings("boxing")
		@Override
		public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			int modelRow = ((TableSorter) jTable.getModel()).modelIndex(row);
			// The renderer compares the sorter-mapped model row with clickedOnSequenceRow, so the
			// mark stays with its sequence when the table is re-sorted.
			if (modelRow == clickedOnSequenceRow) {
				setText((value.toString() + " [Vector]"));
				setFont(new Font(this.getFont().getName(), Font.BOLD, this.getFont().getSize()));
			}
			else {
				setText(value.toString());
				setFont(new Font(this.getFont().getName(), Font.PLAIN, this.getFont().getSize()));
			}

			if (isSelected) {
				setBackground(jTable.getSelectionBackground());
			}
			else {
				// Unselected odd view rows get the alternate table colour, which gives striped
				// rows.
				setBackground(row % 2 != 0 ? CLCStyles.COLOR_TABLE_BACKGROUND_2 : jTable.getBackground());
			}

			return this;
		}
	}
}
