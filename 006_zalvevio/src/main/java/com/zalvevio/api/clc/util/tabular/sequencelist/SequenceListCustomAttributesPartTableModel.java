/*
 * Provides the custom attribute columns of a sequence list, built by TabularTools from the
 * attributes of the list's persistence model. Two parallel models share the same attributes and
 * the same update listener. The read model backs display and sees only sequences that are already
 * loaded, while the edit model loads full sequences and supplies the cell actions. Selection
 * changes are forwarded to the edit model so its actions target the rows the user picked.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.util.tabular.BulkEditDataListener;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.clc.util.tabular.custattr.CustomAttributesUpdateListener;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.AbstractList;

import javax.swing.JTable;

public class SequenceListCustomAttributesPartTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = 1L;

	private final SequenceList list;
	private final RepaintableTableModel readTableModel;
	private final RepaintableTableModel editTableModel;

	public SequenceListCustomAttributesPartTableModel(SequenceList list, SequenceListTableUpdatedCallback updatedCallback) {
		this.list = list;
		WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		// The attribute array stays empty when the list has no persistence model or loading fails.
		// In that case the error is shown and construction still continues.
		CustomAttribute[] allAttributes = new CustomAttribute[0];
		if (list.getPersistenceModel() != null) {
			try {
				allAttributes = list.getPersistenceModel().getAllAttributes();
			} catch (PersistenceException e) {
				ClcMessages.showError(manager.getCurrentMainFrame(), "Error", e.getMessage(), e, BugSubmission.CLC_URL);
			}
		}
		// Reading uses only already loaded sequences, editing loads full sequences
		CustomAttributesUpdateListener updateTableRowsListener = new SelectedSequenceRowsUpdatedActionListener(updatedCallback);
		// Both models are given the same listener, so edits made from the edit model's actions
		// refresh rows through updatedCallback.
		this.readTableModel = TabularTools.getCustomAttributesTableModel(allAttributes, new LightSequencesList(), list, updateTableRowsListener);
		this.editTableModel = TabularTools.getCustomAttributesTableModel(allAttributes, new HeavySequencesList(), list, updateTableRowsListener);
	}
	@Override public Object getValueAt(int row, int column) {
		return readTableModel.getValueAt(row, column);
	}
	@Override
	public int getRowCount() {
		return readTableModel.getRowCount();
	}
	@Override
	public int getColumnCount() {
		return readTableModel.getColumnCount();
	}
	@Override
	public String getColumnName(int columnIndex) {
		return readTableModel.getColumnName(columnIndex);
	}
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return readTableModel.getColumnClass(columnIndex);
	}

	@Override
	public String getHeaderText() {
		// This part contributes no header text.
		return null;
	}

	@Override
	public String getToolTip(int columnIndex) {
		return readTableModel.getColumnDescription(columnIndex);
	}
	@Override public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
		// Actions come from the edit model, so an edit works on fully loaded sequences even for
		// rows that display from light data.
		return editTableModel.getCellActionGroup(row, col, selectedRows, table, event);
	}
	@Override
	public void rowsSelected(int[] rows) {
		super.rowsSelected(rows);
		editTableModel.rowsSelected(rows); // Keeps the edit model's selection in sync
	}

	/**
	 * Returns null for rows not yet held as a full Sequence, so reading a cell never forces a
	 * load. Its size still covers the whole list.
	 */
	private class LightSequencesList extends AbstractList<Sequence> {

		@Override
		public Sequence get(int index) {
			BasicSequence bs = list.asIoListofBasicSequences().get(index);
			return bs instanceof Sequence ? (Sequence)bs : null;
		}

		@Override
		public int size() {
			return list.size();
		}
	}
	/**
	 * Each get loads the full sequence for that index through list.getSequence.
	 */
	private class HeavySequencesList extends AbstractList<Sequence> {

		@Override
		public Sequence get(int index) {
			return list.getSequence(index);
		}

		@Override
		public int size() {
			return list.size();
		}
	}

	/**
	 * Turns completion of a custom-attribute bulk edit into a row refresh on the table callback.
	 */
	private static class SelectedSequenceRowsUpdatedActionListener extends BulkEditDataListener<PersistenceStructure> implements CustomAttributesUpdateListener {
		private final SequenceListTableUpdatedCallback callback;
		public SelectedSequenceRowsUpdatedActionListener(SequenceListTableUpdatedCallback callback) {
			this.callback = callback;
		}
		@Override public void onEdited() {
			callback.onSelectedRowsUpdated();
		}
	}
}
