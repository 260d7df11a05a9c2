/*
 * Swing table model for a SequenceList whose columns are those of the getDelegates models placed
 * side by side. forDelegate maps each column query to one delegate and that delegate's local
 * index, while the row count and header come from the first delegate. A listener on the list turns
 * residue, field and permutation events into row or whole-table updates, and the table-updated
 * callback repaints the remembered selected rows. A row selection goes to every delegate, and a
 * single selected row also selects its whole sequence. Call cleanup to detach the listener when
 * the model is discarded.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.editors.table.CreateSequenceListAction;
import com.zalvevio.api.clc.util.tabular.OpenContainedObjectAction;
import com.zalvevio.api.clc.util.tabular.OpenCopyOfObjectAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractFieldChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public abstract class AbstractSequenceListRepaintableTableModel extends RepaintableTableModel implements Cleanupable {

	private static final long serialVersionUID = 116820566255815578L;

	/**
	 * Id of the action group in getCellActionGroup that holds the actions for the whole selection.
	 */
	protected static final String SELECTION_CELL_GROUP_ID = "selectionCellGroupId";

	protected final SequenceList list;
	/**
	 * Added in the constructor and removed in cleanup.
	 */
	private ObjectListener listener = new SequenceListRepaintableTableModelObjectListener();
	/**
	 * Subclasses can use this; firing it repaints the rows last passed to rowsSelected, and it
	 * does nothing before any selection.
	 */
	protected final SequenceListTableUpdatedCallback tableUpdatedCallback = new SequenceListTableUpdatedCallbackImpl();

	/**
	 * Set by rowsSelected and null until the first selection, which the callback checks before
	 * repainting.
	 */
	private int[] selectedRows;

	public AbstractSequenceListRepaintableTableModel(SequenceList list) {
		this.list = list;
		list.addListener(listener);
	}

	/**
	 * Delegates are read in order on every query, so their order fixes the column order;
	 * getRowCount reads only the first delegate, so the delegates are expected to share rows.
	 */
	protected abstract List<? extends RepaintableTableModel> getDelegates();

	protected void fireUpdate(SequenceList list, Sequence sequence, ObjectEvent event) {
		// The row is looked up by sequence id now, before the deferred update runs.
		int index = list.getSequenceNumber(sequence.getId());
		// ensure invocation on event dispatching thread
		SwingUtilities.invokeLater(() -> fireTableRowsUpdated(index, index));
	}

	protected void fireSelectedRowsUpdated() {
		// The loop reads selectedRows when the task runs, so a newer selection made before then is
		// the one that gets repainted.
		SwingUtilities.invokeLater(() -> {
			for (int selectedRow : selectedRows) {
				fireTableRowsUpdated(selectedRow, selectedRow);
			}
		});
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return forDelegate(columnIndex, (tableModel, delegateColumnIndex) -> tableModel.getColumnClass(delegateColumnIndex));
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return forDelegate(columnIndex, (tableModel, delegateColumnIndex) -> tableModel.getColumnName(delegateColumnIndex));
	}

	@Override
	public boolean[] getDefaultColumns() {
		// Example: delegates with 2 and 3 columns fill result[0..1] from the first delegate and
		// result[2..4] from the second.
		boolean[] result = new boolean[getColumnCount()];
		int columnIndexOffset = 0;
		for (RepaintableTableModel delegate : getDelegates()) {
			boolean[] delegateDefaultColumns = delegate.getDefaultColumns();
			int delegateColumnCount = delegate.getColumnCount();
			for (int delegateColumnIndex = 0; delegateColumnIndex < delegateColumnCount; delegateColumnIndex++) {
				result[columnIndexOffset + delegateColumnIndex] = delegateDefaultColumns[delegateColumnIndex];
			}
			columnIndexOffset += delegateColumnCount;
		}
		return result;
	}

	@Override
	public int getColumnCount() {
		int result = 0;
		for (RepaintableTableModel tableModel : getDelegates()) {
			result += tableModel.getColumnCount();
		}
		return result;
	}

	@Override
	public String getToolTip(int columnIndex) {
		return forDelegate(columnIndex, (tableModel, delegateColumnIndex) -> tableModel.getToolTip(delegateColumnIndex));
	}

	@Override
	public int getRowCount() {
		List<? extends RepaintableTableModel> delegates = getDelegates();
		// With no delegates the table has no rows.
		if (delegates.size() > 0) {
			RepaintableTableModel any = delegates.get(0);
			return any.getRowCount();
		}
		return 0;
	}

	@Override
	public String getHeaderText() {
		List<? extends RepaintableTableModel> delegates = getDelegates();
		if (delegates.size() > 0) {
			RepaintableTableModel any = delegates.get(0);
			return any.getHeaderText();
		}
		return null;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return forDelegate(columnIndex, (tableModel, delegateColumnIndex) -> tableModel.getValueAt(rowIndex, delegateColumnIndex));
	}

	@Override
	public void rowsSelected(int[] rows) {
		// Kept for later repaints by the table-updated callback.
		selectedRows = rows;
		for (RepaintableTableModel delegate : getDelegates()) {
			delegate.rowsSelected(rows);
		}
		// For an empty or multi-row selection, only the delegates are told.
		if (rows.length != 1) {
			return;
		}
		int sequenceNumber = rows[0];
		Sequence sequence = this.list.getSequence(sequenceNumber);
		// One selected row selects its sequence from 0 to its length, then fires a
		// centre-selection event on that sequence.
		sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
		sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
	}

	protected <R> R forDelegate(int columnIndex, DelegateTableClosure<R> closure) {
		// Subtracts each delegate's column count until the index falls inside one; for example,
		// with counts 2 and 3, column 3 skips the first (3-2=1) and calls the closure on the
		// second with local index 1.
		int curColumnIndex = columnIndex;
		for (RepaintableTableModel delegate : getDelegates()) {
			int delegateColumnCount = delegate.getColumnCount();
			if (curColumnIndex < delegateColumnCount) {
				return closure.apply(delegate, curColumnIndex);
			}
			curColumnIndex -= delegateColumnCount;
		}
		// this "should" never happen
		throw new IllegalArgumentException("No such column " + columnIndex);
	}

	@Override
	public ActionGroup getCellActionGroup(final int row, final int col, final int[] selectedRows, final JTable table, final MouseEvent event) {
		// No menu is built without a selection.
		if (selectedRows.length == 0) {
			return null;
		}

		WorkbenchManager mgr = getManager();

		ActionGroup group = new ActionGroup(mgr, "", "", ActionGroup.AREATYPE, null);

		ActionGroup selectionGroup = new ActionGroup(mgr, SELECTION_CELL_GROUP_ID, "", ActionGroup.AREATYPE, null);

		// With one selected row, the sequence at the clicked row gets open and open-copy actions;
		// otherwise the selected rows can be made into a new sequence list.
		if (selectedRows.length == 1) {
			Sequence sequence = list.getSequence(row);

			OpenContainedObjectAction action = new OpenContainedObjectAction(sequence);
			action.init(mgr);
			selectionGroup.addAction(action);

			OpenCopyOfObjectAction copyAction = new OpenCopyOfObjectAction(sequence);
			copyAction.init(mgr);
			selectionGroup.addAction(copyAction);

		} else {
			CreateSequenceListAction seqListAction = new CreateSequenceListAction(list, selectedRows);
			seqListAction.init(mgr);
			selectionGroup.addAction(seqListAction);
		}

		// The copy-names and delete actions are offered for any non-empty selection.
		CopySequenceNamesAction copySequenceNamesAction = new CopySequenceNamesAction(list, selectedRows);
		copySequenceNamesAction.init(mgr);
		selectionGroup.addAction(copySequenceNamesAction);

		DeleteSequencesAction deleteSequencesAction = new DeleteSequencesAction(list, selectedRows);
		deleteSequencesAction.init(mgr);
		selectionGroup.addAction(deleteSequencesAction);

		group.addActionGroup(selectionGroup);

		// The delegate that owns the clicked column may add its own group, called with its local
		// column index; a null result adds nothing.
		ActionGroup groupForDelegate = forDelegate(col, (tableModel, delegateColumnIndex) -> tableModel.getCellActionGroup(row, delegateColumnIndex, selectedRows, table, event));
		if (groupForDelegate != null) {
			group.addActionGroup(groupForDelegate);
		}

		return group;
	}

	@Override
	public String getDescription(int row, int col) {
		// The tooltip is built from the same value that the cell shows.
		return StringTools.getTooltipText(getValueAt(row, col));
	}

	@Override
	public void cleanup() {
		list.removeListener(listener);
	}

	protected static WorkbenchManager getManager() {
		return WorkbenchManager.getSharedInstance();
	}

	private class SequenceListRepaintableTableModelObjectListener implements ObjectListener {
		@Override
		public void eventOccurred(ObjectEvent event) {
			// Residue replacement and field changes on a sequence repaint only that sequence's
			// row. A permutation reorders rows, so the whole table is refreshed. Other events,
			// including field changes on objects that are not sequences, are ignored.
			if (event instanceof SequenceResiduesReplacedEvent) {
				Sequence sequence = ((SequenceResiduesReplacedEvent) event).getSequence();
				fireUpdate(list, sequence, event);
			} else if (event instanceof AbstractFieldChangedEvent) {
				ClcObject object = ((AbstractFieldChangedEvent) event).getObject();
				if (object instanceof Sequence) {
					Sequence sequence = (Sequence) object;
					fireUpdate(list, sequence, event);
				}
			} else if (event instanceof SequenceListPermutedEvent) {
				fireTableDataChanged();
			}
		}
	}

	/**
	 * Callback used by forDelegate; it gets the delegate and the column index local to that
	 * delegate.
	 */
	public interface DelegateTableClosure<R> {
		R apply(RepaintableTableModel tableModel, int columnIndex);
	}

	private class SequenceListTableUpdatedCallbackImpl implements SequenceListTableUpdatedCallback {
		@Override
		public void onSelectedRowsUpdated() {
			if (selectedRows != null) {
				fireSelectedRowsUpdated();
			}
		}
	}
}
