/*
 * Exposes the sequence list's own table columns by delegating every read to the list's
 * TypedClcTableModel, and adds a cell edit action. Default column visibility is computed once at
 * construction from which columns hold values. Edit actions act on full Sequence objects resolved
 * from the selected rows. When they finish, they report through
 * SequenceListTableUpdatedCallback.onSelectedRowsUpdated.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.util.tabular.BulkEditDataListener;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Table model part for the base columns of a sequence list
 */
public class SequenceListBasePartTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = 1L;

	private final SequenceList list;
	private final TypedClcTableModel tableModel;

	private final SequenceListTableUpdatedCallback updatedCallback;
	private final boolean[] columnsHaveValues;

	public SequenceListBasePartTableModel(SequenceList list, SequenceListTableUpdatedCallback updatedCallback) {
		this.list = list;
		this.tableModel = list.getTableModel();
		this.updatedCallback = updatedCallback;
		// This must stay after tableModel is assigned, because this model's getters delegate to it
		// and the instance is handed over here. The result is computed once, so later value
		// changes do not alter the default columns.
		this.columnsHaveValues = SequenceListTableModelCommons.checkIfColumnsHaveValues(this);
	}

	@Override public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(row, column);
	}

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override public String getColumnName(int columnIndex) {
		return tableModel.getColumnName(columnIndex);
	}
	@Override public int getColumnCount() {
		return tableModel.getColumnCount();
	}
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return tableModel.getColumnClass(columnIndex);
	}
	@Override
	public String getToolTip(int columnIndex) {
		return tableModel.getColumnDescription(columnIndex);
	}

	@Override
	public String getHeaderText() {
		return tableModel.getHeaderText();
	}

	@Override
	public boolean[] getDefaultColumns() {
		// Returns the stored array itself, so a caller that modifies it changes the defaults for
		// every later call.
		return columnsHaveValues;
	}
	@Override public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
		// Edit actions are only offered for selections below 10000 rows
		if (selectedRows.length < 10000) {
			WorkbenchManager manager = WorkbenchManager.getSharedInstance();
			SequenceUpdateListener updatedValueListener = new SelectedSequenceRowsUpdatedActionListener(updatedCallback);
			EditDataAction.EditDataSource<Sequence> sequenceSource = new SequenceEditDataSource(selectedRows);
			ClcAction editAction = SequenceTableActions.getEditCellActionSequence(row, col, sequenceSource, this, list, updatedValueListener);
			// When no edit action exists for the cell, or the selection is too large, the
			// superclass group is returned instead. The listener and data source are built anew on
			// each call.
			if (editAction != null) {
				editAction.init(manager);
				ActionGroup group = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
				group.addAction(editAction);
				return group;
			}
		}
		return super.getCellActionGroup(row, col, selectedRows, table, event);
	}

	/**
	 * Maps a data-source index to a list index through selectedRows; for example, index 1 with
	 * selectedRows {4, 9} reads row 9. A row already held as a Sequence is returned directly;
	 * otherwise the full sequence is loaded.
	 */
	private class SequenceEditDataSource implements EditDataAction.EditDataSource<Sequence> {
		private final int[] selectedRows;

		public SequenceEditDataSource(int[] selectedRows) {
			this.selectedRows = selectedRows;
		}
		@Override
		public int getCount() { return selectedRows.length; }
		@Override
		public Sequence getElement(int index) {
			int sequenceIndex = selectedRows[index];
			BasicSequence bs = list.getBasicSequence(sequenceIndex);
			if (bs instanceof Sequence) {
				return (Sequence)bs;
			}
			return list.getSequence(sequenceIndex);
		}
	}

	/**
	 * Turns completion of a bulk edit into a row refresh on the table callback.
	 */
	private static class SelectedSequenceRowsUpdatedActionListener extends BulkEditDataListener<BasicSequence> implements SequenceUpdateListener {
		private final SequenceListTableUpdatedCallback callback;
		public SelectedSequenceRowsUpdatedActionListener(SequenceListTableUpdatedCallback callback) {
			this.callback = callback;
		}
		@Override public void onEdited() {
			callback.onSelectedRowsUpdated();
		}
	}
}
