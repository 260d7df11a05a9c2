/*
 * Sorts Integer values in descending order by negating their natural comparison, and keeps a
 * reference to the given editable table model.
 */
package com.zalvevio.api.free.gui.components;

import java.util.Comparator;

class PickerComponentEditableTableModelComparator implements Comparator<Integer> {
	final PickerComponent.SelectFeatureDialog.EditableTableModel editableTableModel;

	PickerComponentEditableTableModelComparator(PickerComponent.SelectFeatureDialog.EditableTableModel editableTableModel) {
		this.editableTableModel = editableTableModel;
	}

	@Override
	public int compare(Integer first, Integer second) {
		// For example, compare(2, 5) gives -(-1) = 1, so 5 sorts before 2; a null first argument
		// throws NullPointerException.
		return -((Integer) first).compareTo((Integer) second);
	}
}
