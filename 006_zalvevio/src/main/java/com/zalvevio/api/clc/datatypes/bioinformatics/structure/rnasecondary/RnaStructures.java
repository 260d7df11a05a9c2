package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary.RnaStructureAnnotationTools;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceComplementedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructuresValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;

/**
 * Container class for one or more {@link RnaStructure} objects.
 */
public final class RnaStructures
		implements Replaceable, CloneableAnnotation, SizeEstimateable, NotifyResiduesReplacedPermissionController,
				NotifySequenceReversedPermissionController, NotifySequenceComplementedPermissionController {

	/**
	 * The element list is the persistent state; the selection index is transient and is recomputed
	 * by resetTransientData after construction, undo and deserialization.
	 */
	private static final long serialVersionUID = 3193760182511703719L;

	/**
	 * Null only on an instance made by the no-argument constructor, until restoreState assigns it.
	 */
	private List<RnaStructure> structures;
	/**
	 * Either -1 for no selection or an index into structures; every list-changing path resets it
	 * to 0, or to -1 when the list is empty.
	 */
	private transient int selectedStructureIndex;

	/**
	 * Convenience method for getting all structures that belong to a {@link Sequence} instance.
	 * This method is equivalent to {@code (RnaStructures) RnaStructureAnnotationTools.getStructures(sequence)}.
	 *
	 * @param sequence  the {@link Sequence} instance whose structures are to be returned.
	 *
	 * @return  the {@link RnaStructures} object, or {@code null} if there are no structures for {@code sequence}.
	 *
	 * @see RnaStructureAnnotationTools#getStructures(Sequence)
	 */
	public static RnaStructures getStructures(Sequence sequence) {
		// Any other object type, as well as null, yields null below.
		Object object = RnaStructureAnnotationTools.getStructures(sequence);

		if (object instanceof RnaStructures) {
			return (RnaStructures) object;
		}

		return null;
	}

	/**
	 * Convenience method for setting structures on a {@link Sequence} instance.
	 * This method is equivalent to {@code RnaStructureAnnotationTools.setStructures(sequence, structures)}.
	 *
	 * @param sequence  the {@link Sequence} instance to set the {@link RnaStructures} object for.
	 * @param structures  the {@link RnaStructures} object.
	 *
	 * @see RnaStructureAnnotationTools#setStructures(Sequence, RnaStructures)
	 */
	public static void setStructures(Sequence sequence, RnaStructures structures) {
		RnaStructureAnnotationTools.setStructures(sequence, structures);
	}

	/**
	 * Instantiates a new {@link RnaStructures} object with one {@link RnaStructure} element.
	 *
	 * @param structure  the {@link RnaStructure} element to add. If {@code structure} is {@code null},
	 *                   the new {@link RnaStructures} object will be empty.
	 */
	public RnaStructures(RnaStructure structure) {
		// Capacity 1 because at most one element is added here.
		structures = new ArrayList<RnaStructure>(1);
		if (structure != null) {
			structures.add(structure);
		}
		resetTransientData();
	}

	/**
	 * Instantiates a new {@link RnaStructures} object with one or more {@link RnaStructure} elements.
	 *
	 * <p>The {@linkplain #getSelectedStructure selected structure} will initially be the first
	 *    element of {@code structures}. <p/>
	 *
	 * @param structures  the {@link RnaStructure} elements to add.
	 */
	public RnaStructures(List<RnaStructure> structures) {
		// Copies the caller's list, so later changes to that list do not reach this object.
		this.structures = new ArrayList<RnaStructure>(structures);
		resetTransientData();
	}

	/**
	 * Instantiates an empty object for deserialization.
	 */
	public RnaStructures() {
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// One object for this container, plus each element's own estimate.
		int result = SizeEstimateable.SizeUnit.OBJECTS.toBytes(1);

		final int n = structures.size();
		for (int i = 0; i < n; i++) {
			result += structures.get(i).getEstimatedSizeInBytes();
		}

		return result;
	}

	/**
	 * Gets the number of {@link RnaStructure} elements in this {@link RnaStructures} object.
	 *
	 * @return   zero or a positive integer.
	 */
	public int getStructureCount() {
		return structures.size();
	}

	/**
	 * Gets the {@link RnaStructure} element at the specified index.
	 *
	 * @param   index   an integer satisfying {@code 0 <= index && index < getStructureCount()}.
	 *
	 * @return  the {@link RnaStructure} element.
	 */
	public RnaStructure getStructure(int index) {
		return structures.get(index);
	}

	/**
	 * Returns the element with the specified {@linkplain RnaStructure#getID ID},
	 * or {@code null} if there is no such element.
	 *
	 * @param id  the requested {@linkplain RnaStructure#getID ID}.
	 *
	 * @return  the sought element, or {@code null}.
	 */
	public RnaStructure getStructureById(String id) {
		final int n = structures.size();
		for (int i = 0; i < n; i++) {
			RnaStructure structure = structures.get(i);
			// The first element with a matching ID wins if IDs repeat.
			if (structure.getID().equals(id)) {
				return structure;
			}
		}
		return null;
	}

	/**
	 * Gets the {@linkplain RnaStructure#getID ID} of the {@linkplain #getSelectedStructure selected structure},
	 * or {@code null} if the selected structure is {@code null}.
	 *
	 * @return  the ID, or {@code null}.
	 */
	public String getIdOfSelectedStructure() {
		RnaStructure selectedStructure = getSelectedStructure();
		return selectedStructure == null ? null : selectedStructure.getID();
	}

	/**
	 * Determines the index of the specified element in the internal collection, or {@code -1}
	 * if the element is not contained, cf. {@link List#indexOf(Object)}.
	 *
	 * @param structure  the structure to look for.
	 *
	 * @return  the element's index.
	 */
	public int indexOf(RnaStructure structure) {
		return structures.indexOf(structure);
	}

	/**
	 * Gets the selected {@link RnaStructure} element.
	 *
	 * @return   the {@link RnaStructure} element, or {@code null} if no element is selected.
	 */
	public RnaStructure getSelectedStructure() {
		// -1 is the no-selection marker, which is the value on an empty list.
		return (selectedStructureIndex == -1) ? null : getStructure(selectedStructureIndex);
	}

	/**
	 * Gets the index of the selected {@link RnaStructure} element.
	 *
	 * @return   an integer satisfying {@code -1 <= getSelectedStructureIndex() && getSelectedStructureIndex() < getStructureCount()}.
	 */
	public int getSelectedStructureIndex() {
		return selectedStructureIndex;
	}

	/**
	 * Sets the selected {@link RnaStructure} element.
	 *
	 * @param sequence  the {@link Sequence} whose {@link RnaStructures} object is to be modified.
	 * @param structure  the element that is to be selected.
	 */
	public void setSelectedStructure(Sequence sequence, RnaStructure structure) {
		// A structure that is not contained gives indexOf -1, which clears the selection.
		setSelectedStructureIndex(sequence, indexOf(structure));
	}

	/**
	 * Sets the selected {@link RnaStructure} element.
	 *
	 * @param sequence  the {@link Sequence} whose {@link RnaStructures} object is to be modified.
	 * @param selectedStructureIndex  the new value.
	 */
	public void setSelectedStructureIndex(Sequence sequence, int selectedStructureIndex) {
		// The index is not range-checked here, and the change is not posted as an undoable edit;
		// only the selection event below is fired.
		this.selectedStructureIndex = selectedStructureIndex;

		sequence.fireEvent(new RnaStructureSelectionChangedEvent(sequence));
	}

	/**
	 * Adds the specified {@link RnaStructure} elements.
	 *
	 * @param sequence  the {@link Sequence} whose {@link RnaStructures} object is to be modified.
	 * @param newStructures  a collection of {@link RnaStructure} objects.
	 */
	public void addAll(Sequence sequence, List<RnaStructure> newStructures) {
		// The block groups the posted edit and the events into one undo step.
		sequence.startUndoAndEventBlock("add structures");

		// The snapshot must be taken before mutating, because ChangeEdit swaps it back in on undo.
		List<RnaStructure> oldStructures = new ArrayList<RnaStructure>(structures);
		structures.addAll(newStructures);
		sequence.postEdit(new ChangeEdit(sequence, oldStructures));

		RnaStructureAnnotationTools.fireStructuresChangedEvent(sequence);

		// Adding elements moves the selection back to the first element.
		resetTransientData();

		sequence.setDirty(true);
		sequence.endUndoAndEventBlock();
	}

	/**
	 * Removes the specified {@link RnaStructure} element.
	 *
	 * @param sequence  the {@link Sequence} whose {@link RnaStructures} object is to be modified.
	 * @param structure  the {@link RnaStructure} element to remove.
	 */
	public void delete(Sequence sequence, RnaStructure structure) {
		// The membership check runs before the undo block is opened, so an unknown structure
		// throws without leaving an open block.
		int index = structures.indexOf(structure);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown structure " + structure);
		}

		sequence.startUndoAndEventBlock("delete structure");

		// Snapshot before removal so the deleted element returns on undo.
		List<RnaStructure> oldStructures = new ArrayList<RnaStructure>(structures);
		structures.remove(index);
		sequence.postEdit(new ChangeEdit(sequence, oldStructures));

		RnaStructureAnnotationTools.fireStructuresChangedEvent(sequence);

		resetTransientData();

		sequence.setDirty(true);
		sequence.endUndoAndEventBlock();
	}

	/**
	 * Removes all {@link RnaStructure} elements.
	 *
	 * @param sequence  the {@link Sequence} whose {@link RnaStructures} object is to be modified.
	 */
	public void deleteAll(Sequence sequence) {
		sequence.startUndoAndEventBlock("delete all structures");

		// Snapshot before clearing; after this, resetTransientData sets the selection to -1.
		List<RnaStructure> oldStructures = new ArrayList<RnaStructure>(structures);
		structures.clear();
		sequence.postEdit(new ChangeEdit(sequence, oldStructures));

		RnaStructureAnnotationTools.fireStructuresChangedEvent(sequence);

		resetTransientData();

		sequence.setDirty(true);
		sequence.endUndoAndEventBlock();
	}

	/**
	 * Gets the structure elements of this {@link RnaStructures} object.
	 *
	 * @note The return value is an unmodifiable live view of the internal collection.
	 *
	 * @return  a list of {@link RnaStructure} elements.
	 */
	public List<RnaStructure> getStructures() {
		// Callers see later additions and removals, but cannot modify the list through this view.
		return Collections.unmodifiableList(structures);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("RnaStructures[\n");

		final int n = structures.size();
		for (int i = 0; i < n; i++) {
			sb.append("  ").append(structures.get(i)).append('\n');
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * One edit type serves add, delete, clear and sequence-change invalidation, because each
	 * records the whole previous list.
	 */
	private class ChangeEdit extends ClcUndoableEdit {
		private static final long serialVersionUID = 5812571642896320149L;

		private List<RnaStructure> oldStructures;

		public ChangeEdit(ClcObject object, List<RnaStructure> oldStructures) {
			super(object);
			this.oldStructures = oldStructures;
		}

		@Override
		protected void performUndo() throws CannotRedoException {
			// Swaps the current and stored lists, so the edit always holds the state to return to
			// next.
			List<RnaStructure> tmp = oldStructures;
			oldStructures = RnaStructures.this.structures;
			RnaStructures.this.structures = tmp;

			RnaStructures.this.resetTransientData();

			RnaStructureAnnotationTools.fireStructuresChangedEvent(getObject());
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			// Undo is a swap, so performing it again restores the undone state.
			performUndo();
		}
	}

	private void resetTransientData() {
		// Selects the first element, or none when the list is empty: size 3 gives min(2, 0) = 0,
		// size 0 gives min(-1, 0) = -1.
		selectedStructureIndex = Math.min(structures.size() - 1, 0);
	}

	public Object clone() {
		// Each element is cloned, so edits to the copy leave this object's elements alone; the
		// copy's selection starts at the first element, not at this object's selection.
		List<RnaStructure> clonedStructures = new ArrayList<RnaStructure>(structures.size());

		final int n = structures.size();
		for (int i = 0; i < n; i++) {
			clonedStructures.add(structures.get(i).clone());
		}

		return new RnaStructures(clonedStructures);
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// Adopts the stored list directly and recomputes the transient selection, which is not
		// serialized.
		RnaStructuresValue value = (RnaStructuresValue) state;
		structures = value.structures;
		resetTransientData();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		RnaStructuresValue value = new RnaStructuresValue();
		// The live list is handed to the value object without copying.
		value.structures = this.structures;
		return value;
	}

	// PermissionControllers

	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		// While any structure exists, residue changes and insertions or deletions are denied; with
		// no structures nothing is restricted.
		return structures.size() > 0
			? Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES)
			: Permissions.NO_PERMISSIONS;
	}

	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		// The same permission set as the denied and warned sets, so the notify callbacks below
		// cover every operation this object reports.
		return structures.size() > 0
			? Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES)
			: Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		// Matches handleSequenceChange, which drops all structures on any residue edit.
		return "The sequence has secondary structure data. Editing the sequence will remove structural information.";
	}

	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		// Warns on the same permission set that is denied and notified.
		return structures.size() > 0
			? Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES)
			: Permissions.NO_PERMISSIONS;
	}

	public void notifyResiduesReplaced(ClcObject clcObject, byte symbols[], int start, int end) {
		handleSequenceChange(clcObject);
	}

	public void notifySequenceReversed(ClcObject clcObject) {
		handleSequenceChange(clcObject);
	}

	public void notifySequenceComplemented(ClcObject clcObject) {
		handleSequenceChange(clcObject);
	}

	/**
	 * Residue replacement, reversal and complementing all invalidate every structure, so the whole
	 * list is dropped.
	 */
	private void handleSequenceChange(ClcObject clcObject) {
		if (clcObject != null) {
			// A copy is posted before clearing so undoing the sequence edit brings the structures
			// back; with a null object the clear cannot be undone and no event is fired.
			clcObject.postEdit(new ChangeEdit(clcObject, new ArrayList<RnaStructure>(structures)));
		}

		structures.clear();
		resetTransientData();

		if (clcObject != null) {
			RnaStructureAnnotationTools.fireStructuresChangedEvent(clcObject);
		}
	}

}
