/*
 * Removes a chosen set of rows from a sequence list, with or without undo, and records a history
 * entry for the removal. deleteSequences is the entry point. It refuses to empty the list. When
 * the list is in use or permission controlled, it narrows the indices to the sequences that may be
 * removed. It then sorts them and picks the undoable path for at most
 * EditorThresholds.TOO_MANY_CHILDREN rows, or the non-undoable path once the user agrees. Both
 * removal paths require strictly increasing indices, which checkSorted enforces. The non-undoable
 * path removes contiguous runs directly and then fires one permutation event that maps old rows to
 * new ones.
 */
package com.zalvevio.api.clc.plugins.editors.sequencelist;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.EditorUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

/** The tools for SequenceList editing.
 *
 */
public class SequenceListEditorTools {

	/**
	 * Limits on how many sequence names a history entry lists; addSequenceParameters applies them.
	 */
	public static final int SOFT_HISTORY_LIMIT = 20;
	public static final int HARD_HISTORY_LIMIT = 30;

	/**
	 * Shared integer formatter used for counts in history texts and in the confirmation message.
	 */
	public static final NumberFormat NF = NumberFormat.getIntegerInstance();

	public static void deleteSequences(SequenceList sequenceList, int[] sequenceIndices, WorkbenchManager manager) {
		// Compares only the number of given indices with the list size, so it counts entries
		// rather than distinct rows.
		if (sequenceList.size() == sequenceIndices.length) {
			SequenceContainerEditorTools.showCannotRemoveAllSequencesMessage(manager);

			return;
		}
		// do we have permission to delete sequences?
		int[] actualSequenceIndices = Arrays.copyOf(sequenceIndices, sequenceIndices.length);
		Permissions permissions = sequenceList.getNecessaryPermissionsToRemove();
		JFrame frame = manager.getCurrentMainFrame();
		// Per-sequence checks are needed when the list has more than one usage, or when removal
		// needs permissions and the list has permission controllers; otherwise every given index
		// is kept.
		if ((1 < sequenceList.getUsage()) ||
		    ((permissions != Permissions.NO_PERMISSIONS) && !sequenceList.getPermissionControllers().isEmpty())) {
			// sequence list in use or permission controlled:
			// this means that we have to ask for permissions for each of
			// the contained sequences...
			List<Integer> allowedSequenceIndices = new ArrayList<>();
			IoList<BasicSequence> ioList = sequenceList.asIoListofBasicSequences();
			for (int sequenceIndex : actualSequenceIndices) {
				// Looks the sequence up in the usage cache by id. A sequence that is not cached is
				// allowed without asking. A cached one is allowed only if it has no usage and
				// seekPermission grants it, so the user may be asked once per sequence.
				Sequence sequence = (Sequence) UsageCache.getInstance().getCached(ioList.get(sequenceIndex).getId());
				if ((null == sequence) ||
				    ((0 == sequence.getUsage()) && PermissionToolsUi.seekPermission(sequenceList, permissions, sequence, frame))) {
					allowedSequenceIndices.add(sequenceIndex);
				}
			}
			// Rebuilds the array only when some index was refused, keeping the original order;
			// e.g. indices [4, 1, 7] with 1 refused become [4, 7].
			if (allowedSequenceIndices.size() < actualSequenceIndices.length) {
				actualSequenceIndices = new int[allowedSequenceIndices.size()];
				for (int i = 0; i < allowedSequenceIndices.size(); i++) {
					actualSequenceIndices[i] = allowedSequenceIndices.get(i).intValue();
				}
			}
		}

		// Reached with an empty array when every index was refused or none was given.
		if (actualSequenceIndices.length == 0) {
			// nothing to delete
			return;
		}
		// Sorting is required because both removal paths reject indices that are not strictly
		// increasing; duplicate indices still make checkSorted throw.
		Arrays.sort(actualSequenceIndices);
		if (actualSequenceIndices.length <= EditorThresholds.TOO_MANY_CHILDREN) {
			deleteUndoable(sequenceList, actualSequenceIndices, NF, manager);
		} else {
			// many sequences getting deleted - ask before deleting without undo
			String msg = "Deletion of more than " + NF.format(EditorThresholds.TOO_MANY_CHILDREN) + " sequences";
			// If the user declines, nothing is removed, but the paired check below still runs.
			if (EditorUtils.proceedWithNonUndoableOperation(frame, msg, sequenceList)) {
				deleteNotUndoable(sequenceList, actualSequenceIndices, NF, manager);
			}
		}

		// An odd remaining count cannot consist of whole pairs, so a list recognised as paired is
		// passed to removePairedSequenceList.
		if (sequenceList.size() % 2 != 0 && PairedSequenceListTools.isPairedSequenceList(sequenceList)) {
			PairedSequenceListTools.removePairedSequenceList(sequenceList);
		}
	}

	/**
	 * Collects the Sequence objects before removal so their names can go into the history entry;
	 * the removal and the history entry share one undo and event block.
	 */
	public static void deleteUndoable(SequenceList sequenceList, int[] sortedSequenceIndices, NumberFormat nf, ApplicationContext applicationContext) {
		checkSorted(sortedSequenceIndices);
		// remove sequences
		sequenceList.startUndoAndEventBlock("remove sequences");
		List<Sequence> sequences = new ArrayList<>(sortedSequenceIndices.length);
		for (int row : sortedSequenceIndices) {
			sequences.add(sequenceList.getSequence(row));
		}
		sequenceList.removeElmAt(sortedSequenceIndices);
		// add history entry
		HistoryEntry entry = new HistoryEntry("Removed " + StringTools.getCountString(sortedSequenceIndices.length, "sequence", nf), applicationContext);
		addSequenceParameters(entry, sequences, nf);
		sequenceList.addHistory(entry);
		// end undo/event block
		sequenceList.endUndoAndEventBlock();
	}

	/**
	 * Bypasses undo: removes rows in runs, adds a history entry without sequence names, marks the
	 * list dirty and fires a single permutation event, all inside a no-undo block.
	 */
	public static void deleteNotUndoable(SequenceList sequenceList, int[] sortedSequenceIndices, NumberFormat nf, ApplicationContext applicationContext) {
		checkSorted(sortedSequenceIndices);
		sequenceList.startNoUndoBlock();
		int oldSize = sequenceList.size();
		// remove sequences, one contiguous range at a time from the end
		Iterator<BasicSequence> emptyIterator = Collections.<BasicSequence>emptyList().iterator();
		IoList<BasicSequence> ioList = sequenceList.asIoListofBasicSequences();
		int first = -1;
		int last = -1;
		// Walks the sorted indices from the end and grows a run while each index is one below its
		// start, so removing a later run never shifts an earlier one; e.g. [2, 3, 7] removes row 7
		// first, then rows 2 to 3.
		for (int i = sortedSequenceIndices.length - 1; 0 <= i; i--) {
			if (last == -1) {
				first = sortedSequenceIndices[i];
				last  = sortedSequenceIndices[i];
			} else if (sortedSequenceIndices[i] == first - 1) {
				first = sortedSequenceIndices[i];
			} else {
				// Replaces the half-open range from first to last + 1 with nothing, removing that
				// run.
				ioList.replace(first, last + 1, 0, emptyIterator, null);
				first = sortedSequenceIndices[i];
				last  = sortedSequenceIndices[i];
			}
		}
		// Removes the last pending run; first stays -1 only when no indices were given.
		if (0 <= first) {
			ioList.replace(first, last + 1, 0, emptyIterator, null);
		}
		String historyDescription = "Removed " + StringTools.getCountString(sortedSequenceIndices.length, "sequence", nf);
		HistoryEntry entry = new HistoryEntry(historyDescription, applicationContext);
		sequenceList.addHistory(entry);
		sequenceList.setDirty(true);
		// translate the permutation
		int[] newIds = new int[oldSize];
		// Requires at least one index; an empty array throws ArrayIndexOutOfBoundsException here,
		// after the history entry has been added.
		int nextRemovedRowIndex = sortedSequenceIndices[0];
		int nextRemovedRowIndexIndex = 1;
		int curNewIndex = 0;
		for (int oldIndex = 0; oldIndex < oldSize; oldIndex++) {
			if (oldIndex == nextRemovedRowIndex) {
				// removed
				newIds[oldIndex] = -1;
				// update next goal IF we have....
				if (nextRemovedRowIndexIndex < sortedSequenceIndices.length) {
					// Once the last removed index is passed, the target becomes -1, which no old
					// index matches.
					nextRemovedRowIndex = sortedSequenceIndices[nextRemovedRowIndexIndex];
					nextRemovedRowIndexIndex++;
				} else {
					// ...gone past the last removed id
					nextRemovedRowIndex = -1;
				}
			} else {
				newIds[oldIndex] = curNewIndex;
				curNewIndex++;
			}
		}
		// sequenceList.size() is now the reduced size, which sets the permutation's target range.
		Permutation permutation = PermutationTools.getPermutation(newIds, sequenceList.size());
		sequenceList.fireEvent(new SequenceListPermutedEvent(sequenceList, permutation));
		sequenceList.endNoUndoBlock();
	}

	public static void addSequenceParameters(HistoryEntry entry, List<Sequence> sequences, NumberFormat nf) {
		// All names are listed up to HARD_HISTORY_LIMIT sequences; above that only
		// SOFT_HISTORY_LIMIT are listed, e.g. 31 sequences give 20 names and a "(11 more)" entry.
		int itemCount = (sequences.size() <= HARD_HISTORY_LIMIT) ? sequences.size() : SOFT_HISTORY_LIMIT;
		for (int i = 0; i < itemCount; i++) {
			entry.addParameterEntry("Sequence", sequences.get(i).getName());
		}
		if (itemCount < sequences.size()) {
			entry.addParameterEntry("(" + nf.format(sequences.size() - itemCount) + " more)");
		}
	}

	/**
	 * Throws on the first pair that is not strictly increasing, so duplicates are rejected; arrays
	 * of length 0 or 1 always pass.
	 */
	private static void checkSorted(int[] sortedSequenceIndices) {
		for (int i = 0; i < sortedSequenceIndices.length - 1; i++) {
			if (sortedSequenceIndices[i] >= sortedSequenceIndices[i + 1]) {
				throw new IllegalArgumentException(
						"Sequence indices should come in strictly increasing order, got " +
						sortedSequenceIndices[i] + " and then " + sortedSequenceIndices[i+1] + " at " + i);
			}
		}
	}

}
