/*
 * Wraps a molecule table so that adding, deleting and modifying molecules, deleting issues and
 * merging data headers all run under a permission controller from the base facade, which is
 * released again in a finally block. Undoable operations open an undo and event block, record a
 * history entry, build one of the nested edit classes, apply it with performRedo and post it to
 * the table. Non-undoable operations discard the undo history and run inside an event block with
 * undo turned off. Before molecules are added, their data is checked against the table header and
 * remapped to its column order. UndoableConsistencyCheck replays the issue lists reported by the
 * table, freezing or unfreezing their indices.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoleculeTableFacade extends AbstractFacade {
	/**
	 * The table every operation acts on, kept here with its MoleculeTable type.
	 */
	private MoleculeTable moleculeTable;

	public MoleculeTableFacade(MoleculeTable table,
			ApplicationContext applicationContext) {
		// This constructor passes a null permission controller to the base facade.
		super(table, null, applicationContext);
		this.moleculeTable = table;
	}

	public MoleculeTableFacade(MoleculeTable table,
			ApplicationContext applicationContext,
			PermissionController permissionController) {
		super(table, permissionController, applicationContext);
		this.moleculeTable = table;
	}

	/**
	 * Returns true for an empty list. When the table has no header yet, the first molecule's
	 * header becomes the reference, so the list is checked against itself. Molecules with no data
	 * are skipped rather than rejected.
	 */
	public boolean isCompatible(List<Molecule> molecules) {
		if (molecules.size() == 0) {
			return true;
		}

		DataHeader header = moleculeTable.getHeader();
		if (header == null) {
			// This needs the first molecule to carry data whenever the table header is null.
			header = molecules.get(0).getMoleculeData().getHeader();
		}

		for (Molecule m : molecules) {
			if (m.getMoleculeData() != null) {
				if (!m.getMoleculeData().getHeader().isCompatible(header))
					return false;
			}
		}
		return true;
	}

	/**
	 * An empty list returns before any permission is requested. All the given issues are removed
	 * as one undo step.
	 */
	public void deleteIssues(List<Issue> issues) throws ProjectFacade.PermissionException {
		if (issues.size() == 0) {
			return;
		}

		PermissionController pc = getPermissions("Deleting issues from molecule table.");
		try {
			// The count fills the %s, so three issues give a description for "3" deleted issues.
			String desc = TextUtils.pluralize("deleted %s issue(s)",
					issues.size());
			moleculeTable.startUndoAndEventBlock(desc);
			moleculeTable.addHistory(new HistoryEntry(desc,
					getApplicationContext()));
			UndoableIssueDelete ud = new UndoableIssueDelete(moleculeTable,
					issues);
			// performRedo applies the removal now, and postEdit registers the edit so that a later
			// undo calls its performUndo.
			ud.performRedo();
			moleculeTable.postEdit(ud);
			removePermissionController(pc);
			moleculeTable.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Folds each distinct molecule header into the table header with expandTo, then remaps both
	 * the given molecules and the molecules already in the table to the result. This step cannot
	 * be undone: the undo history is discarded first and the work runs in a no-undo block.
	 */
	public void mergeDataHeaders(List<Molecule> molecules)
			throws ProjectFacade.PermissionException {
		if (molecules.size() == 0) {
			return;
		}

		DataHeader finalHeader = moleculeTable.getHeader();
		// Headers already folded in are skipped, so a header shared by many molecules is tested
		// and expanded at most once.
		Set<DataHeader> checked = new HashSet<DataHeader>();
		for (Molecule m : molecules) {
			DataHeader newHeader = m.getMoleculeData().getHeader();
			if (checked.contains(newHeader))
				continue;
			if (!newHeader.isCompatible(finalHeader)) {
				// Only incompatible headers widen the result; a compatible header leaves
				// finalHeader as it is.
				finalHeader = newHeader.expandTo(finalHeader);
			}
			checked.add(newHeader);
		}
		// Copying the list leaves the caller's list unchanged when the table's molecules are
		// appended after the given ones.
		List<Molecule> allMolecules = new ArrayList<Molecule>(molecules);
		PermissionController pc = getPermissions("Extending molecule data header.");
		try {
			String desc = "Extending molecule data header";

			moleculeTable.getUndoManager().discardAllEdits();
			moleculeTable.startEventBlock();
			moleculeTable.startNoUndoBlock();

			moleculeTable.addHistory(new HistoryEntry(desc,
					getApplicationContext()));
			allMolecules.addAll(moleculeTable.getMolecules());
			remap(allMolecules, finalHeader);

			// The table header is replaced only after every molecule has been remapped to it.
			moleculeTable.setHeader(finalHeader);
			moleculeTable.endNoUndoBlock();
			removePermissionController(pc);
			moleculeTable.endEventBlock();

		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Builds an index map for each distinct header, stored in mapping so that molecules sharing a
	 * header compute it once. Entry i is the position in newHeader of the old column i. A null
	 * entry marks a header equal to newHeader, whose data is left untouched. Molecules without
	 * data first get an empty list under EMPTY_HEADER. Example: old header [b, a] against new
	 * header [a, b, c] gives the map [1, 0], so data [x, y] becomes [y, x, null]. Every molecule,
	 * remapped or not, emits METADATA_CHANGED.
	 */
	private void remap(List<Molecule> allMolecules, DataHeader newHeader) {
		Map<DataHeader, int[]> mapping = new HashMap<DataHeader, int[]>();
		for (Molecule m : allMolecules) {
			if (m.getMoleculeData() == null) {
				List<Object> newData = new ArrayList<Object>();
				m.setMoleculeData(new MoleculeData(newData,
						DataHeader.EMPTY_HEADER));
			}
			DataHeader dh = m.getMoleculeData().getHeader();
			if (!mapping.containsKey(dh)) {
				if (dh.equals(newHeader)) {
					mapping.put(dh, null);
				} else {
					int[] newMap = new int[dh.count()];
					for (int i = 0; i < newMap.length; i++) {
						String oldHeader = dh.getHeader(i);
						int index = newHeader.getIndexOf(oldHeader);
						newMap[i] = index;
					}
					mapping.put(dh, newMap);
				}
			}
			int[] map = mapping.get(dh);
			if (map != null) {
				List<Object> oldData = m.getMoleculeData().getData();
				// nCopies fills the list with nulls so that set can write at any index; columns
				// missing from the old header stay null.
				List<Object> newData = new ArrayList<Object>(Collections
						.nCopies(newHeader.count(), null));
				for (int i = 0; i < map.length; i++) {
					newData.set(map[i], oldData.get(i));
				}
				m.getMoleculeData().setData(newData);
				m.getMoleculeData().setHeader(newHeader);
			}
			m.emitMoleculeChanged(MoleculeChangedEvent.ChangeType.METADATA_CHANGED);
		}
	}

	/**
	 * Same as add, but also asks the table to recompute issues for the added molecules.
	 */
	public void addAndCheck(List<Molecule> molecules, boolean undoable)
			throws ProjectFacade.PermissionException, IncompatibleMoleculeDataException {
		boolean consistencyCheck = true;
		add(molecules, undoable, consistencyCheck);
	}

	public void add(List<Molecule> molecules, boolean undoable)
			throws ProjectFacade.PermissionException, IncompatibleMoleculeDataException {
		boolean consistencyCheck = false;
		add(molecules, undoable, consistencyCheck);
	}

	/**
	 * Throws IncompatibleMoleculeDataException before the table is touched. An empty table header
	 * is taken from the first molecule. Remapping to the table header happens before permission is
	 * requested.
	 */
	private void add(List<Molecule> molecules, boolean undoable,
			boolean consistencyCheck) throws ProjectFacade.PermissionException,
			IncompatibleMoleculeDataException {
		if (molecules.size() == 0) {
			return;
		}
		if (!isCompatible(molecules)) {
			throw new IncompatibleMoleculeDataException();
		}
		if (moleculeTable.getHeader() == null) {
			moleculeTable.setHeader(molecules.get(0).getMoleculeData()
					.getHeader());
		}
		remap(molecules, moleculeTable.getHeader());

		PermissionController pc = getPermissions("Adding items to molecule table.");
		try {
			// The undoable path records history and posts an UndoableAdd that both applies and
			// reverses the insertion.
			if (undoable) {
				String desc = TextUtils.pluralize("added %s molecule(s)",
						molecules.size());
				moleculeTable.startUndoAndEventBlock(desc);
				moleculeTable.addHistory(new HistoryEntry(desc,
						getApplicationContext()));
				UndoableAdd ud = new UndoableAdd(moleculeTable, molecules,
						consistencyCheck);
				ud.performRedo();
				moleculeTable.postEdit(ud);
				removePermissionController(pc);
				moleculeTable.endUndoAndEventBlock();
			} else {
				// The non-undoable path discards the existing undo history, adds the molecules
				// with mapping and marks the table dirty.
				moleculeTable.getUndoManager().discardAllEdits();
				moleculeTable.startEventBlock();
				moleculeTable.startNoUndoBlock();
				if (consistencyCheck) {
					boolean mapItems = true;
					moleculeTable.addTableMolecules(molecules, mapItems);
					List<Issue> removedIssues = new ArrayList<Issue>();
					List<Issue> newIssues = new ArrayList<Issue>();
					moleculeTable.moleculesModified(molecules, removedIssues,
							newIssues);
				} else {
					boolean mapItems = true;
					moleculeTable.addTableMolecules(molecules, mapItems);
				}
				moleculeTable.setDirty(true);
				moleculeTable.endNoUndoBlock();
				removePermissionController(pc);
				moleculeTable.endEventBlock();
			}

		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * The rows are table indices and an empty array returns at once. Both branches record a
	 * history entry. The non-undoable branch also discards the undo history once the event block
	 * has ended.
	 */
	public void delete(int[] rows, boolean undoable) throws ProjectFacade.PermissionException {
		if (rows.length == 0) {
			return;
		}

		PermissionController pc = getPermissions("Deleting items from molecule table.");
		try {
			String desc = TextUtils.pluralize("deleted %s molecule(s)",
					rows.length);
			if (undoable) {
				moleculeTable.startUndoAndEventBlock(desc);

				moleculeTable.addHistory(new HistoryEntry(desc,
						getApplicationContext()));

				// The constructor reads the molecules at these rows, so it must run before
				// performRedo removes them.
				UndoableDelete ud = new UndoableDelete(moleculeTable, rows);
				ud.performRedo();
				moleculeTable.postEdit(ud);
				moleculeTable.endUndoBlock();
				removePermissionController(pc);
				moleculeTable.endEventBlock();
			} else {
				moleculeTable.startEventBlock();
				moleculeTable.startNoUndoBlock();

				moleculeTable.addHistory(new HistoryEntry(desc,
						getApplicationContext()));

				moleculeTable.removeMolecules(rows);
				moleculeTable.setDirty(true);
				moleculeTable.endNoUndoBlock();
				removePermissionController(pc);
				moleculeTable.endEventBlock();
				moleculeTable.getUndoManager().discardAllEdits();
			}
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Applies all the modifications as one undo step and returns the posted edit to the caller.
	 * Unlike the other operations, an empty list does not return early.
	 */
	@Override
	public Facade.PermissionSeekerUndoableEdit modifyMolecule(
			final List<? extends MoleculeModification> modifications,
			final String description) throws ProjectFacade.PermissionException {
		PermissionController pc = getPermissions("Modifying molecule.");
		try {
			moleculeTable.startUndoAndEventBlock(description);
			moleculeTable.addHistory(new HistoryEntry(description,
					getApplicationContext()));
			UndoableMoleculeModification ud = new UndoableMoleculeModification(
					moleculeTable, modifications);
			ud.performRedo();
			moleculeTable.postEdit(ud);
			removePermissionController(pc);
			moleculeTable.endUndoAndEventBlock();
			return ud;
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * In the constructor the affected molecules are collected once each, in the order they are
	 * first seen. This list is what the consistency check receives on redo.
	 */
	private static class UndoableMoleculeModification extends
			Facade.PermissionSeekerUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<? extends MoleculeModification> modifications;
		private List<Molecule> molecules = new ArrayList<Molecule>();
		private UndoableConsistencyCheck checker;

		public UndoableMoleculeModification(MoleculeTable table,
				List<? extends MoleculeModification> modifications) {
			super(table);
			this.modifications = modifications;
			this.checker = new UndoableConsistencyCheck(table);
			for (MoleculeModification mm : modifications) {
				Molecule m = mm.getMolecule();
				if (molecules.contains(m)) {
					continue;
				}
				molecules.add(m);
			}
		}

		protected void performUndo() {
			// Walks from the last modification to the first, so each change is reverted in the
			// reverse of the order it was applied.
			for (int i = modifications.size(); --i >= 0;) {
				MoleculeModification mm = modifications.get(i);
				mm.performUndo();
			}
			// Issues are restored only after all the data has been reverted.
			checker.undoCheckMolecules();
		}

		protected void performRedo() {
			for (MoleculeModification mm : modifications) {
				mm.performRedo();
			}
			checker.redoCheckMolecules(molecules);
		}

	}

	/**
	 * On the first redo the table computes the issues: the removed ones go into oldIssues and the
	 * new ones into newIssues. Later redos replay those stored lists instead of recomputing them,
	 * so undo and redo move the same Issue objects each time. Removed issues get frozen indices
	 * and active ones unfrozen. undoCheckMolecules relies on a redo having run first; before that
	 * both lists are null.
	 */
	private static class UndoableConsistencyCheck {
		private MoleculeTable table;
		private List<Issue> oldIssues;
		private List<Issue> newIssues;

		UndoableConsistencyCheck(MoleculeTable table) {
			this.table = table;
		}

		void redoCheckMolecules(List<Molecule> molecules) {
			if (newIssues == null) {
				newIssues = new ArrayList<Issue>();
				oldIssues = new ArrayList<Issue>();
				table.moleculesModified(molecules, oldIssues, newIssues);
				for (Issue i : oldIssues) {
					i.setIndexFrozen(true);
				}
			} else {
				// Replays the stored result: take out the old issues, then put back the new ones.
				table.removeIssues(oldIssues);
				for (Issue i : oldIssues) {
					i.setIndexFrozen(true);
				}
				table.addIssues(newIssues);
				for (Issue i : newIssues) {
					i.setIndexFrozen(false);
				}

			}
		}

		void undoCheckMolecules() {
			table.removeIssues(newIssues);
			for (Issue i : newIssues) {
				i.setIndexFrozen(true);
			}
			// New issues are taken out before the old ones return, mirroring the redo order.
			table.addIssues(oldIssues);
			for (Issue i : oldIssues) {
				i.setIndexFrozen(false);
			}
		}
	}

	/**
	 * Keeps the molecule objects as well as the row indices. After an undo re-inserts them, the
	 * returned positions replace rows, so a later redo removes the same molecules again.
	 */
	private static class UndoableDelete extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> molecules;
		private final MoleculeTable table;
		private int[] rows;
		private List<Issue> issues;

		public UndoableDelete(MoleculeTable table, int[] rows) {
			super(table);
			this.table = table;
			this.rows = rows;
			this.molecules = new ArrayList<Molecule>(rows.length);
			for (int i = 0; i < rows.length; i++) {
				molecules.add(table.getMolecule(rows[i]));
			}
		}

		protected void performUndo() {
			boolean mapItems = false;
			// The range returned by the re-insert becomes the new row array.
			rows = table.addTableMolecules(molecules, mapItems).toIntArray();
			for (Issue i : issues) {
				i.setIndexFrozen(false);
			}
			table.addIssues(issues);
		}

		protected void performRedo() {
			// The first redo collects every issue that references a deleted molecule. Later redos
			// reuse that list.
			if (issues == null) {
				issues = new ArrayList<Issue>();
				for (Molecule m : molecules) {
					for (Issue i : table.getIssueList().getIssues()) {
						if (i.references(m)) {
							issues.add(i);
							i.setIndexFrozen(true);
						}
					}
				}
			} else {
				for (Issue i : issues)
					i.setIndexFrozen(true);
			}
			// Issues are removed before their molecules.
			table.removeIssues(issues);
			table.removeMolecules(rows);
		}
	}

	/**
	 * Each redo stores the range returned by addTableMolecules, and undo removes exactly that
	 * range. With a consistency check, undo clears the recomputed issues before it removes the
	 * molecules.
	 */
	private static class UndoableAdd extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> molecules;
		private final MoleculeTable table;
		private MoleculeTable.Range range;
		private boolean consistencyCheck;
		private UndoableConsistencyCheck checker;

		public UndoableAdd(MoleculeTable table, List<Molecule> molecules,
				boolean consistencyCheck) {
			super(table);
			this.table = table;
			this.molecules = molecules;
			this.checker = new UndoableConsistencyCheck(table);
			this.consistencyCheck = consistencyCheck;
		}

		protected void performUndo() {
			if (consistencyCheck) {
				checker.undoCheckMolecules();
			}
			table.removeMolecules(range);
		}

		protected void performRedo() {
			if (consistencyCheck) {
				boolean mapItems = true;
				// Only the checked path adds with mapItems set to true and then runs the issue
				// check.
				range = table.addTableMolecules(molecules, mapItems);
				checker.redoCheckMolecules(molecules);
			} else {
				boolean mapItems = false;
				range = table.addTableMolecules(molecules, mapItems);
			}
		}
	}

	/**
	 * Holds the caller's list itself. Redo removes the issues and freezes their indices; undo adds
	 * them back and unfreezes them.
	 */
	private static class UndoableIssueDelete extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final MoleculeTable table;
		private List<Issue> issues;

		public UndoableIssueDelete(MoleculeTable table, List<Issue> issues) {
			super(table);
			this.table = table;
			this.issues = issues;
		}

		protected void performUndo() {
			table.addIssues(issues);
			for (Issue i : issues)
				i.setIndexFrozen(false);
		}

		protected void performRedo() {
			table.removeIssues(issues);
			for (Issue i : issues)
				i.setIndexFrozen(true);
		}
	}

	/**
	 * Thrown by the add methods when isCompatible rejects the input. It carries no message.
	 */
	public static class IncompatibleMoleculeDataException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
