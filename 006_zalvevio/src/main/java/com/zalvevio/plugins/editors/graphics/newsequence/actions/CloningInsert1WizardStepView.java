/*
 * Shows the candidate insert sequences in a sortable single-selection table and, on commit, hands
 * the chosen one to CloningInsert1WizardStepModel. getUI builds the table once and fills it
 * through fillTable from the model's input objects and calculateInsertSequences. Each click on the
 * table updates the model's commitable flag and fires a model change. The sorter may reorder rows,
 * so every view row is mapped back to a model index with getActualRow before commit, the tooltips
 * or the renderer use it. The row of the sequence given to the constructor is drawn bold with a "
 * [Vector]" suffix.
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
	private CloningInsert1WizardStepModel currentModel = null;
	private ClcWizardStepLayout panel;
	private StandardLayout upperPanel;
	private JTable insetTable = null;
	private TableSorter insetSorter = null;
	private Sequence clickedOnSequence = null;
	/**
	 * Index of the constructor's sequence in the model's input list, as found by fillTable; stays
	 * -1 when no input equals it, so no row is marked.
	 */
	private int clickedOnSequenceRow = -1;

	public CloningInsert1WizardStepView(CloningInsert1WizardStepModel model, Sequence clickedOnSeq) {
		super(model);
		currentModel = model;
		clickedOnSequence = clickedOnSeq;
	}

	/**
	 * Converts a row index of the sorted view into the index of the underlying table model, so a
	 * re-sorted table still addresses the row that was filled for that input.
	 */
	private int getActualRow(int rowIndex) {
		int modelIndex = ((TableSorter)insetTable.getModel()).modelIndex(rowIndex);
		return modelIndex;
	}

	@Override
	public boolean commit() {
		// Needs both the commitable flag, which the mouse listener sets, and a live selection;
		// otherwise the flag is forced false and listeners are notified.
		if (currentModel.isCommitable() && insetTable.getSelectedRow() != -1) {

			List<Sequence> test = currentModel.getInputObjects();
			Sequence seq = test.get(getActualRow(insetTable.getSelectedRow()));
			// All six setters receive the same model index of the selected row.
			currentModel.setSelectedInsertFullSeqString(getActualRow(insetTable.getSelectedRow()));
			currentModel.setSelectedInsertStartSeqString(getActualRow(insetTable.getSelectedRow()));
			currentModel.setSelectedInsertFullSeqStringRc(getActualRow(insetTable.getSelectedRow()));
			currentModel.setSelectedInsertStartSeqStringRc(getActualRow(insetTable.getSelectedRow()));
			currentModel.setSelectedInsertInterspaceStartPos(getActualRow(insetTable.getSelectedRow()));
			currentModel.setSelectedInsertInterspaceEndPos(getActualRow(insetTable.getSelectedRow()));

			// initiate update of model with the user-selected sequence for insertion
			currentModel.setOutputObjects(new Sequence[] { seq });
		} else {
			currentModel.setCommitable(false);
			currentModel.fireModelChanged();
		}
		return currentModel.isCommitable();
	}

	@Override
	public JComponent getUI() {
		// Built lazily on the first call and reused afterwards, so later calls return the same
		// panel and table.
		if (panel == null) {
			/**********************************************************************************************************************************************************************************************************************
			 * Main container
			 ********************************************************************************************************************************************************************************************************************/
			panel = new ClcWizardStepLayout();

			upperPanel = new StandardLayout();

			ClcDynamicTableModel insetTableModel = new ClcDynamicTableModel(new String[] { "Name", "Length", "Overhangs", "Compatible ends left", "Compatible ends right" }) {
				@Override
				public String getDescription(int row, int col) {
					// The first three columns use the cell text itself as the tooltip; the two
					// compatible-ends columns are reformatted as a wrapped HTML enzyme list.
					String tooltip = getValueAt(row, col).toString();
					if (col >= 3) {
						tooltip = getListOfEnzymesToolTip(getValueAt(row, col).toString());
					}
					return tooltip;
				}
			};

			insetSorter = new TableSorter(insetTableModel);
			// Rows are added before the table exists, which also sets clickedOnSequenceRow before
			// the renderer first reads it.
			fillTable(insetTableModel);

			/* Creating table listing the candidate insert sequences */
			insetTable = new ClcTable(insetSorter) {
				private static final long serialVersionUID = 1L;
				// Indexed by model column; the header tooltip maps the column under the mouse to
				// its model index before the lookup.
				String[] columnToolTips = new String[] { "Name of the Sequence", "The length of the sequence including overhangs", "The overhangs of the sequence", "All enzymes with a compatible end", "All enzymes with a compatible end" };

				@Override
				protected JTableHeader createDefaultTableHeader() {
					return new JTableHeader(columnModel) {
						private static final long serialVersionUID = 1L;

						@Override
						public String getToolTipText(MouseEvent e) {
							java.awt.Point p = e.getPoint();
							int index = columnModel.getColumnIndexAtX(p.x);
							int realIndex = columnModel.getColumn(index).getModelIndex();
							return columnToolTips[realIndex];
						}
					};
				}

				@Override
				public String getToolTipText(MouseEvent evt) {
					int column = columnAtPoint(evt.getPoint());
					int row = rowAtPoint(evt.getPoint());
					java.lang.String value = null;

					// Outside any cell the tooltip is null. The view column is passed on unchanged
					// because column reordering is disabled below, which keeps view and model
					// column indices equal.
					if ((column >= 0) && (row >= 0) && row < getRowCount()) {
						int modelRow = getActualRow(row);
						value = insetTableModel.getDescription(modelRow, column);
					}

					return value;
				}
			};

			insetTable.setRowHeight(70);
			insetTable.getColumnModel().getColumn(0).setCellRenderer(new VectorSeqRenderer());
			insetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			insetTable.setPreferredScrollableViewportSize(new Dimension(625, 300));

			/* Set-up sortering */
			((TableSorter)insetTable.getModel()).setTableHeader(insetTable.getTableHeader());

			/* Set-up table header */
			insetTable.getTableHeader().setReorderingAllowed(false);
			((TableSorter)insetTable.getModel()).setSortingStatus(0, -1);
			insetTable.getColumnModel().getColumn(1).setPreferredWidth(20);

			// Every click re-evaluates the flag from the current selection.
			insetTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					if (insetTable.getSelectedRowCount() > 0) {
						currentModel.setCommitable(true);
					} else {
						currentModel.setCommitable(false);
					}
					currentModel.fireModelChanged();

				}
			});

			JScrollPane listPane = new JScrollPane(insetTable) {
				private static final long serialVersionUID = 1L;

				// Reporting the preferred size as the minimum stops the layout from shrinking the
				// list below the 625 by 300 viewport.
				@Override
				public Dimension getMinimumSize() {
					return super.getPreferredSize();
				}
			};

			/* Final adding of all components to main panel */
			upperPanel.addComp(listPane);
			panel.addComponentGroupAbove("Select sequence to be inserted", upperPanel);
		}

		return panel;
	}

	/**
	 * Renders the Name column as a non-editable, borderless text field; one instance serves every
	 * cell of that column.
	 */
	private class VectorSeqRenderer extends JTextField implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		public VectorSeqRenderer() {
			super();
			setEditable(false);
			setBorder(null);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (table == null)
				return this;

			// The view row is mapped through the sorter, so the vector mark follows its sequence
			// after sorting.
			if (((TableSorter)table.getModel()).modelIndex(row) == clickedOnSequenceRow) {
				if (value != null) {
					setText(value.toString() + " [Vector]");
				}
				setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
			} else {
				if (value != null) {
					setText(value.toString());
				}
				setFont(new Font(getFont().getName(), Font.PLAIN, getFont().getSize()));
			}

			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				// Odd rows get the alternate table colour; even rows get the table's own
				// background.
				setBackground((row % 2 != 0) ? CLCStyles.COLOR_TABLE_BACKGROUND_2 : table.getBackground());
			}
			return this;
		}
	}

	private ClcDynamicTableModel fillTable(ClcDynamicTableModel insetTableModel) {
		for (int k = 0; k < currentModel.getInputObjects().size(); k++) {
			Sequence seq = currentModel.getInputObjects().get(k);
			// Sequences of length 0 or 1 get no row.
			if (seq.getLength() > 1) {
				List<String> line = currentModel.calculateInsertSequences(seq);
				if (seq.equals(clickedOnSequence)) {
					clickedOnSequenceRow = k;
				}
				insetTableModel.addRow(line);
			}
		}
		return insetTableModel;
	}

	/**
	 * Turns a comma-separated enzyme list into HTML that breaks after every eighth entry. For
	 * "A,B" the loop builds "<html>A, B, </html>", and the final replaceFirst drops the trailing
	 * ", " to give "<html>A, B</html>". An empty list gives "<html></html>".
	 */
	private String getListOfEnzymesToolTip(String tooltip) {
		StringBuffer resbuf = new StringBuffer();
		resbuf.append("<html>");
		if (tooltip.length() > 0) {
			String[] enzymes = tooltip.split(",");
			int wrapCounter = 0;
			for (int i = 0; i < enzymes.length; i++) {
				++wrapCounter;
				resbuf.append(enzymes[i] + ", ");
				if (wrapCounter == 8) {
					resbuf.append("<br>");
					wrapCounter = 0;
				}
			}
		}
		resbuf.append("</html>");
		return resbuf.toString().replaceFirst("(, </html>)$", "</html>"); // get rid of last comma
	}

	/**
	 * Overridden with an empty body, so calls to updateUI have no effect on this view.
	 */
	@Override
	public void updateUI() {
	}
}
